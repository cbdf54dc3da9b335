/*
 * A runtime-visible annotation on types that names the field carrying paging parameters, which is
 * "page" by default.
 */
package com.cn.fenvavia.seal.esspdf.core.pagination.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description 分页查询注解
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Paging {
    String field() default "page";/*分页参数字段名*/
}
