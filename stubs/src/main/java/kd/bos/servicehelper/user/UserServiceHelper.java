// Stand-in for the platform's user service: answers from the user's bos_user row in the store.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.DataStore;

public class UserServiceHelper {

    /** The user's fields by name ("name", "number", ...), or null when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        for (IDataEntityProperty property : user.getDynamicObjectType().getProperties()) {
            info.put(property.getName(), user.get(property.getName()));
        }
        return info;
    }
}
