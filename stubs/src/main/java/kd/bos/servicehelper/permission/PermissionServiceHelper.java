// Stand-in for the platform's permission service: answers from the user's bos_user row in the store.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class PermissionServiceHelper {

    /** Whether the user's row is flagged as a super user; an unknown user is not. */
    public static boolean isSuperUser(long userId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        return user != null && Boolean.TRUE.equals(user.get("superuser"));
    }
}
