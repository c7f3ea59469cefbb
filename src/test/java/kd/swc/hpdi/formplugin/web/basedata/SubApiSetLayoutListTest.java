/*
 * Checks that the hpdi_subapiset_layout list appends, in 【】 brackets, the name of the API
 * deployment that a setting's entry row points to, and leaves a setting whose entry row has no
 * apideploy unchanged. The data is one deployment (500, Prod) and two settings, loaded into a
 * freshly cleared DataStore.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class SubApiSetLayoutListTest {

    @Test
    void listShowsApiNameBesideNameOnlyForRowsWithAnApi() {
        DataStore.clear();
        DataStore.load("{\"hrcs_apideploy\": [{\"id\": 500, \"name\": \"Prod\"}],"
            + " \"hpdi_subapiset\": [{\"id\": 1, \"name\": \"Pay\", \"entryentity\": [{\"id\": 11, \"apideploy\": 500}]},"
            + " {\"id\": 2, \"name\": \"Tax\", \"entryentity\": [{\"id\": 21}]}]}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hpdi_subapiset_layout");

        ListView list = (ListView) FormView.open(parameter, null);

        List<String> names = list.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
        // Pay gets 【Prod】 through deployment 500; Tax's row 21 has no deployment, so its name
        // stays bare.
        assertEquals(List.of("Pay【Prod】", "Tax"), names);
    }
}
