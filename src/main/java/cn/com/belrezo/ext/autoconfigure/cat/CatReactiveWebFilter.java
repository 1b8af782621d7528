package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.internal.DefaultTransaction;

import java.util.Objects;

import org.springframework.core.Ordered;
import org.springframework.web.reactive.HandlerMapping;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Records each non-RPC reactive request as a CAT "URL" transaction once the response chain ends.
 * Order -100 puts it ahead of filters with higher order values, so its timing covers them.
 */
public class CatReactiveWebFilter implements WebFilter, Ordered {

  @Override
  public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {

    if (!CatUtils.isCatEnabled()) {
      return chain.filter(exchange);
    }

    String xrpcHeadgers = exchange.getRequest().getHeaders().getFirst("X-Rpc");
    if ("true".equals(xrpcHeadgers)) {
      return chain.filter(exchange);
    }

    // The start time is taken before the chain runs, and recordInCatTransaction backdates the
    // transaction to it, so the reported duration covers the whole request.
    long startTime = System.nanoTime();
    return chain.filter(exchange)
            .then(Mono.fromRunnable(() -> recordInCatTransaction(exchange, startTime, null)))
            .doOnError(throwable -> recordInCatTransaction(exchange, startTime, throwable))
            .then();
  }

  private void recordInCatTransaction(ServerWebExchange exchange, long catStartTime, Throwable throwable) {
    // Prefers the matched route pattern, so /user/{id} groups all ids into one transaction name.
    // It falls back to the raw path when no pattern was matched, for example on a 404.
    // WebFlux stores the pattern as a PathPattern, whose toString is the pattern text.
    String path = Objects.toString(exchange.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE), null);
    if (path == null) {
      path = exchange.getRequest().getURI().getPath();
    }
    DefaultTransaction webUrlTransaction = (DefaultTransaction) Cat.newTransaction("URL", path);
    webUrlTransaction.setDurationStart(catStartTime);
    try {
      Throwable exToLog = throwable;
      if (exToLog == null) {
        webUrlTransaction.setStatus(Message.SUCCESS);
      } else {
        webUrlTransaction.setStatus(exToLog);
        Cat.logError(exToLog);
      }
    } finally {
      webUrlTransaction.complete();
    }
  }

  @Override
  public int getOrder() {
    return -100;
  }
}
