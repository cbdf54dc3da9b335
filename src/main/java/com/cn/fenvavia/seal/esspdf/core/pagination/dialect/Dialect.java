/*
 * Contract for database dialects that rewrite SQL for offset and limit paging.
 */
package com.cn.fenvavia.seal.esspdf.core.pagination.dialect;

/**
 * @Description 分页查询 SQL 生成
 *
 */
public interface Dialect {

    public boolean supportsLimit();

    public String getLimitString(String sql, int offset, int limit);

}
