/*
 * Runs one merged batch by reflection. The target method named in the first request's MergeRequest
 * is looked up and cached. Each parameter position becomes a list holding that argument from every
 * request, in request order, and the method is called once with those lists. The returned list is
 * split back so that element i becomes the result of request i. The perf-test mark on the calling
 * thread is taken from the first request and cleared in the finally block.
 */
package cn.com.belrezo.ext.autoconfigure.batch;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.ConcurrentReferenceHashMap;

public class BatchHandler {

    /**
     * Keyed by the request's full method name. Spring's reference map may drop entries under
     * memory pressure, and the method is then looked up again.
     */
    private static final Map<String/*ClassFullName:MethodName*/, Method> findMethodCache = new ConcurrentReferenceHashMap<>(64);

    public void doBatch(String bucketId, List<ReqContext> reqs) throws Exception {
        try {
            ReqContext one = reqs.get(0);
            if(one.isCurrentInPerfTestMode()){
                //mark as perf test
                InternalPerfTestContext.markAsPerfTest(one.getCurrentPerfTestSceneId(), one.isTestCluster());
            }

            Method method = getMethod(one);
            // For three requests with arguments (a1,b1), (a2,b2) and (a3,b3), this builds two
            // arguments: [a1,a2,a3] and [b1,b2,b3].
            Object[] args = getArgs(one.getParams().length, reqs);
            Object obj = method.invoke(one.getTarget(), args);
            if (void.class == method.getReturnType()) {
                return;
            }
            if (obj != null) {
                @SuppressWarnings("unchecked") List<Object> ret = (List<Object>) obj;
                if (ret.size() != reqs.size()) {
                    throw new RuntimeException("input output size not equal");
                }
                for (int i = 0; i < reqs.size(); i++) {
                    reqs.get(i).setResult(ret.get(i));
                }
            }
        } catch (Exception e) {
            throw e;
        }finally {
            //mark as non-perf test
            InternalPerfTestContext.markAsNormal();
        }
    }

    private Method getMethod(ReqContext req) throws NoSuchMethodException {
        Method cache = findMethodCache.get(req.getFullMethodName());
        if (cache != null) {
            return cache;
        }
        Method[] methods = req.getTarget().getClass().getMethods();
        for (Method m : methods) {
            if (m.getName().equals(req.getAnnotation().method())) {
                findMethodCache.put(req.getFullMethodName(), m);
                return m;
            }
        }
        throw new NoSuchMethodException(req.getAnnotation().method());
    }

    private Object[] getArgs(int num, List<ReqContext> reqs) {
        Object[] args = new Object[num];
        for (int i = 0; i < num; i++) {
            List<Object> param = new ArrayList<>(reqs.size());
            for (ReqContext req : reqs) {
                param.add(req.getParams()[i]);
            }
            args[i] = param;
        }
        return args;
    }
}
