// Replacement for the maker's SWC security helper: an opener's issued flag that the opened form requires.
package kd.swc.hsbp.business.servicehelper;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public class SWCSecurityServiceHelper {

    private static final String FLAG_PARAM = "swcSecurityFlag";
    private static final Set<String> ISSUED_FLAGS = ConcurrentHashMap.newKeySet();

    /** Marks a form that a plug-in opens: the parameter carries a flag issued here. */
    public static void setSwcSecurityFlag(FormShowParameter parameter) {
        String flag = UUID.randomUUID().toString();
        ISSUED_FLAGS.add(flag);
        parameter.setCustomParam(FLAG_PARAM, flag);
    }

    /** Cancels the opening of a form whose parameter carries no flag issued by setSwcSecurityFlag. */
    public static void checkSwcSecurityFlag(PreOpenFormEventArgs evt) {
        Object flag = evt.getFormShowParameter().getCustomParam(FLAG_PARAM);
        if (flag == null || !ISSUED_FLAGS.contains(String.valueOf(flag))) {
            evt.setCancel(true);
            evt.setCancelMessage("This form can only be opened from the page that calls it.");
        }
    }
}
