/*
 * Plugin for a summary verify bill that shows or hides organization and task fields by the bill's
 * task arrangement class, and hides a tips area when its close control is clicked. Before save,
 * submit or submiteffect it reads the pages listed in the page cache, gathers their field values
 * and passes them, serialized, to the operation. After a successful bill operation it drops the
 * cached rule engine result and refreshes the view.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

public class SummaryVerifyBillViewEdit extends SWCCoreBaseBillEdit {

    private static final Log LOGGER = LogFactory.getLog(SummaryVerifyBillViewEdit.class);

    /**
     * Custom parameter of the show parameter that is copied unchanged into the option variables of
     * every operation.
     */
    public static final String NOT_SAVE_BILL_FROM_IDS = "notSaveBillFromIds";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The click handler below depends on this registration to hear the "closetips" control.
        Vector closeTips = getControl("closetips");
        closeTips.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);

    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        setOrgVisible();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("closetips".equalsIgnoreCase(key)) {
            getView().setVisible(Boolean.FALSE, new String[] {"flextips"});
        }
    }

    /**
     * Example: "hpdi_taskrule" gives true, so org and multaskcenter show while morg and
     * mulcollatask hide; any other non-empty class gives false and the reverse; an empty class
     * takes the value from HPDICloudCollaHelper.
     */
    private void setOrgVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String taskArrangeClass = dataEntity.getString("taskarrangeclass");
        boolean collaCtrFunctional = "hpdi_taskrule".equalsIgnoreCase(taskArrangeClass);
        if (SWCStringUtils.isEmpty(taskArrangeClass)) {
            collaCtrFunctional = HPDICloudCollaHelper.getInstance().getCollaCtrFunctional();
        }
        getView().setVisible(collaCtrFunctional, new String[] {"org", "multaskcenter"});
        getView().setVisible(!collaCtrFunctional, new String[] {"morg", "mulcollatask"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        // Lower-cased with Locale.ROOT, so "Save" and "save" match the cases below.
        String operateKey = source.getOperateKey().toLowerCase(Locale.ROOT);

        // Runs for every operation, before the key is checked.
        source.getOption().setVariableValue(
            NOT_SAVE_BILL_FROM_IDS,
            (String)getView().getFormShowParameter().getCustomParam(NOT_SAVE_BILL_FROM_IDS));

        switch (operateKey) {
            case "save":
            case "submit":
            case "submiteffect":
                generateRelatedBillDataList(source);
                break;
            default:
                break;
        }
    }

    // collects field values of the opened sub card pages and hands them to the operation
    private void generateRelatedBillDataList(final FormOperate source) {
        // Cache layout: app number mapped to a list of entries carrying "bizObjectId", "cardType",
        // "triggerCollaId" and "pageId"; no cache or an empty one leaves the option variable
        // unset.
        Map<String, List<Map<String, String>>> subCardPageId =
            (Map<String, List<Map<String, String>>>)new SWCPageCache(getView())
                .get("CACHE_SUB_CARD_PAGE_ID", Map.class);
        if (CollectionUtils.isEmpty(subCardPageId)) {
            return;
        }
        Map<Long, Map<Long, Map<String, Object>>> billFieldValues = new HashMap<>(16);
        // All entries share this one bill id, so the outer map has at most one key.
        long billId = getModel().getDataEntity().getLong("id");
        subCardPageId.forEach(
            (appNumber, cacheMapList) -> {
                if (CollectionUtils.isEmpty(cacheMapList)) {
                    return;
                }
                for (Map<String, String> cacheMap : cacheMapList) {
                    String bizObjectId = cacheMap.get("bizObjectId");
                    if (SWCStringUtils.isEmpty(bizObjectId)) {
                        continue;
                    }
                    String cardType = cacheMap.get("cardType");
                    String triggerCollaIdStr = cacheMap.get("triggerCollaId");
                    String pageId = cacheMap.get("pageId");

                    IFormView view;
                    // If getting the view throws, the view without plugins is used and the error
                    // is logged at info level.
                    try {
                        view = getView().getView(pageId);
                    } catch (Exception ex) {
                        view = getView().getViewNoPlugin(pageId);
                        LOGGER.info("get view error.", ex);
                    }
                    if (view == null) {
                        continue;
                    }
                    IDataModel model = view.getModel();
                    // Pages whose data is not loaded contribute nothing.
                    if (!model.isDataLoaded()) {
                        continue;
                    }

                    DynamicObject dataEntity = model.getDataEntity();
                    if (dataEntity == null) {
                        continue;
                    }

                    Map<Long, Map<String, Object>> triggerMap =
                        billFieldValues.computeIfAbsent(billId, key -> new HashMap<>(16));
                    // triggerCollaId must be a numeric string; Long.valueOf throws on null or
                    // other text.
                    Long triggerCollaId = Long.valueOf(triggerCollaIdStr);
                    Map<String, Object> triggerMapData =
                        triggerMap.computeIfAbsent(triggerCollaId, key -> new HashMap<>(16));
                    // A later entry with the same triggerCollaId overwrites these values and
                    // replaces both lists.
                    triggerMapData.put("cardType", cardType);
                    triggerMapData.put("objectNumber", bizObjectId);
                    triggerMapData.put("appNumber", appNumber);
                    List<Map<String, Object>> exeParams = new ArrayList<>(10);
                    triggerMapData.put("exeParams", exeParams);
                    List<Map<String, Object>> objectValueList = new ArrayList<>(10);
                    triggerMapData.put("objectValues", objectValueList);

                    IDataEntityType dataEntityType = dataEntity.getDataEntityType();

                    // Property names found in the business object's entity type become object
                    // values, all others execution params; for example, with page fields a and b
                    // and only a on the object, a goes to objectValues and b to exeParams.
                    MainEntityType objectType = EntityMetadataCache.getDataEntityType(bizObjectId);
                    DataEntityPropertyCollection properties = objectType.getProperties();
                    Map<String, IDataEntityProperty> allFields = ((MainEntityType)dataEntityType).getAllFields();
                    // fields of the business object are object values, the rest are execution params
                    allFields.forEach(
                            (propName, property) -> {
                                Map<String, Object> objectValue = new HashMap<>(16);
                                objectValue.put("fieldNumber", property.getName());
                                objectValue.put("fieldValue", property.getValue(dataEntity));
                                if (properties.containsKey(property.getName())) {
                                    objectValueList.add(objectValue);
                                } else {
                                    exeParams.add(objectValue);
                                }
                            });
                }
            });

        // Handed to the operation as a base64 string under "billFieldValues".
        source.getOption().setVariableValue("billFieldValues",
            SerializationUtils.serializeToBase64(billFieldValues));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        // The key is not lower-cased here, so only exact lower-case keys match.
        switch (operateKey) {
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
            case "save":
            case "submiteffect":
                OperationResult operationResult = args.getOperationResult();
                // On success the cached rule engine result is dropped before the refresh, so the
                // refreshed view does not reuse it.
                if (operationResult.isSuccess()) {
                    getView().getPageCache().remove("CACHE_RULE_ENGINE_RESULT");
                    getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }
}
