// Stand-in for the maker's micro-service caller: runs the named service's stand-in in kd.bos.host.service.<app>.
package kd.swc.hsbp.common.util;

import java.lang.reflect.Method;

public class SWCMServiceUtils {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        try {
            Class<?> service = Class.forName("kd.bos.host.service." + appId + "." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in service " + serviceName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + appId + "/" + serviceName + "." + methodName, e);
        }
    }
}
