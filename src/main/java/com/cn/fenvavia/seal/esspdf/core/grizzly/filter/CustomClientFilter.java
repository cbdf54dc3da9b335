/*
 * The last filter in the client chain: it passes each decoded read message to the current future
 * and ends processing there. The future field is volatile so that when the sending thread swaps
 * it, the Grizzly I/O thread that completes it sees the new one.
 */
package com.cn.fenvavia.seal.esspdf.core.grizzly.filter;

import java.io.IOException;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.impl.FutureImpl;

public class CustomClientFilter<T> extends BaseFilter {
    private volatile FutureImpl<T> resultFuture;

    public CustomClientFilter(FutureImpl<T> resultFuture) {
        this.resultFuture = resultFuture;
    }

    public void setResultFuture(FutureImpl<T> resultFuture) {
        this.resultFuture = resultFuture;
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        final T message = ctx.getMessage();
        resultFuture.result(message);
        // Stops here because no filter follows this one in the chain.
        return ctx.getStopAction();
    }
}
