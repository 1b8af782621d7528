/*
 * Opens a CAT URL transaction in preHandle and closes it in afterCompletion, passing it between
 * the two through a request attribute. The attribute also marks a request that is already being
 * recorded, so a second preHandle on it opens nothing new. afterCompletion removes the attribute,
 * so the transaction is completed only once.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 把每个 servlet 请求记为一个 cat "URL" transaction，名称取匹配到的路径模板，没有模板时取请求路径
 */
public class CatHandlerInterceptor extends HandlerInterceptorAdapter {

    private static final String CAT_TRANSACTION_KEY = CatHandlerInterceptor.class.getName() + ".transaction";

    private final CatProperties catProperties;

    public CatHandlerInterceptor(CatProperties catProperties) {
        this.catProperties = catProperties;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Skips when reporting is off, either through cat.enabled or through CatUtils, or when
        // this request already holds a transaction.
        if (!catProperties.isEnabled() || !CatUtils.isCatEnabled()
                || request.getAttribute(CAT_TRANSACTION_KEY) != null) {
            return true;
        }
        // The matched pattern, such as /users/{id}, keeps transaction names few. The attribute is
        // absent when no handler mapping set it, hence the fallback to the raw URI.
        String path = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        if (path == null) {
            path = request.getRequestURI();
        }
        request.setAttribute(CAT_TRANSACTION_KEY, Cat.newTransaction("URL", path));
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        Transaction transaction = (Transaction) request.getAttribute(CAT_TRANSACTION_KEY);
        if (transaction == null) {
            return;
        }
        // Removed first, so a repeated afterCompletion finds nothing and cannot complete the same
        // transaction twice.
        request.removeAttribute(CAT_TRANSACTION_KEY);
        if (ex == null) {
            transaction.setStatus(Message.SUCCESS);
        } else {
            transaction.setStatus(ex);
            Cat.logError(ex);
        }
        CatUtils.completeTransaction(transaction);
    }
}
