/*
 * Replaces the list's data provider so that each row's "name" is shown with the name of its
 * "entryentity.apideploy" object appended in full-width brackets; rows without that object keep
 * their plain name.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public class SubApiSetLayoutList extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                ListUserOption listUserOption = this.getListUserOption();
                // The header option is set before super.getData, so the option is already in place
                // when the data is fetched.
                listUserOption.setNoHeaderSpan(false);
                DynamicObjectCollection data = super.getData(start, limit);
                for (DynamicObject datum : data) {
                    DynamicObject deployObject = datum.getDynamicObject("entryentity.apideploy");
                    if (deployObject == null){
                        continue;
                    }
                    // For example, a row named "Pay" whose deploy object is named "Prod" is shown
                    // as "Pay【Prod】".
                    datum.set("name", String.format("%s【%s】", datum.getString("name"), deployObject.getString("name")));
                }
                return data;
            }
        });
    }
}
