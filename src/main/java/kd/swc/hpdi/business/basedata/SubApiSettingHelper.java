package kd.swc.hpdi.business.basedata;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.common.entity.ApiXmlData;
import kd.swc.hpdi.common.entity.ApiXmlParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The sub-API setting's business helper: the collaboration APIs of a message subscriber, the
 * parsing of an API's XML description and the target field key of an API field.
 */
public final class SubApiSettingHelper {

    private static final SubApiSettingHelper INSTANCE = new SubApiSettingHelper();

    private SubApiSettingHelper() {
    }

    public static SubApiSettingHelper getInstance() {
        return INSTANCE;
    }

    /**
     * One map per collaboration API linked to the subscriber of this number: "id" (as a string),
     * "number" and "name".
     */
    public List<Map<String, Object>> getAPIInfoByMsgSubNo(String msgSubscriberNumber) {
        DynamicObject[] apis = new SWCDataServiceHelper("hrcs_apideploy").query("id,number,name",
                new QFilter[] { new QFilter("msgsubscriber.number", "=", msgSubscriberNumber) });
        List<Map<String, Object>> result = new ArrayList<>(apis.length);
        for (DynamicObject api : apis) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", String.valueOf(api.getPkValue()));
            info.put("number", api.getString("number"));
            info.put("name", api.getString("name"));
            result.add(info);
        }
        return result;
    }

    /**
     * Reads an API's XML description: each {@code <param>} under {@code <output>} with the
     * attributes key, name, type and entity (the entity of the queried field).
     */
    public ApiXmlData parse(String xml) {
        ApiXmlData data = new ApiXmlData();
        try {
            NodeList outputs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagName("output");
            for (int i = 0; i < outputs.getLength(); i++) {
                NodeList params = ((Element) outputs.item(i)).getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element param = (Element) params.item(j);
                    data.getOutputParams().add(new ApiXmlParam(param.getAttribute("key"), param.getAttribute("name"),
                            param.getAttribute("type"), param.getAttribute("entity")));
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("not an API description: " + e.getMessage(), e);
        }
        return data;
    }

    /** "entity.key" becomes "entity_key": letters, digits and underscores only. */
    public String getMapFiledKey(String relEntityDotKey) {
        return relEntityDotKey.replaceAll("\\W", "_");
    }
}
