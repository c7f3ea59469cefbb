/*
 * Adds fields described by a serialized "entryData" custom parameter to a panel whose key each
 * subclass supplies through getFlexNumber, and only when the entry's card type is "1". Each
 * lifecycle hook decodes "entryData" again and rereads this form's runtime metadata. getEntityType
 * registers dynamic properties on a cloned entity type, loadCustomControlMetas injects the panel
 * metadata, onGetControl builds edit controls for fields the form lacks, and beforeBindData
 * appends runtime controls to the panel. loadCustomControlMetas stores the form's own control keys
 * as "originalFields", and beforeBindData later reads them so those controls are not added twice.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.cloudcolla.verify.VerifyBillViewHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

import org.apache.commons.collections4.MapUtils;

/**
 * Also registers as an F7 listener, but beforeF7Select does nothing.
 */
abstract class AbstractVerifyBillCardAutoInsertFieldEdit extends SWCCoreBaseBillEdit implements BeforeF7SelectListener {

	/**
	 * Key of the panel that receives the dynamic fields; it is looked up among the form's
	 * top-level items and is also used as the id of a newly built panel.
	 */
	protected abstract String getFlexNumber();

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
		FormShowParameter formShowParameter = (FormShowParameter) evt.getSource();
		Map<String, Object> customParams = formShowParameter.getCustomParams();

		String formId = formShowParameter.getFormId();
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
				MetaCategory.Form);
		List<ControlAp<?>> mainFieldItems = formMeta.getItems();
		// Position in the form's item list sets the sort order of panel items later; for example,
		// keys a, b, c map to 0, 1, 2.
		Map<String, ControlAp<?>> controlApMap = new HashMap<>(16);
		Map<String, Integer> fieldIndexMap = new HashMap<>(16);
		for (int i = 0; i < mainFieldItems.size(); i++) {
			ControlAp<?> item = mainFieldItems.get(i);
			controlApMap.put(item.getKey(), item);
			fieldIndexMap.put(item.getKey(), i);
		}
		// remember the keys of the form's own controls for later filtering
		customParams.put("originalFields", controlApMap.keySet());
		// The parent runs only after "originalFields" is in the custom params, so it already sees
		// that entry.
		super.loadCustomControlMetas(evt);

		Map<String, Object> entryData = (Map<String, Object>) SerializationUtils
				.deSerializeFromBase64(
						(String) customParams.get("entryData"));
		String objectNumber = (String) customParams.get("objectNumber");

		String cardType = (String) entryData.get("cardType");
		List<Map<String, Object>> fields = (List<Map<String, Object>>) entryData.get("fields");
		// With no fields nothing is injected, but "originalFields" has already been stored above.
		if (CollectionUtils.isEmpty(fields)) {
			return;
		}
		if ("1".equals(cardType)) {
			ContainerAp<Container> headAp = createDynamicPanel(controlApMap, objectNumber, entryData, fieldIndexMap, Collections.emptySet());
			// Fields are ordered by their index on this form; keys not on the form get
			// Integer.MAX_VALUE and go last, keeping their relative order because List.sort is
			// stable.
			headAp.getItems().sort(Comparator.comparingInt(controlAp ->
					MapUtils.getInteger(fieldIndexMap, controlAp.getKey(), Integer.MAX_VALUE)));
			// The generated control map is copied, its id is forced to the flex number, and its
			// items are taken from a second createControl call.
			Map<String, Object> mapHead = new HashMap<>(headAp.createControl());
			mapHead.put("id", getFlexNumber());
			mapHead.put("items", headAp.createControl().get("items"));
			evt.getItems().add(mapHead);
		}

	}

	/**
	 * Builds the panel from entryData's "fields" list, skipping keys in blackSet, and returns it
	 * sorted by form position.
	 */
	private ContainerAp<Container> createDynamicPanel(Map<String, ControlAp<?>> controlApMap, String objectNumber,
													  Map<String, Object> entryData, Map<String, Integer> fieldIndexMap, Set<String> blackSet) {
		String bizObjectId = (String) entryData.get("bizObjectId");
		// An existing control with the flex key on this form is reused; otherwise a new
		// non-collapsible, full-width fieldset panel is built with grow and shrink set to 0.
		ContainerAp<Container> fieldSetPanelAp = (ContainerAp<Container>) MapUtils.getObject(controlApMap, getFlexNumber());

		if (fieldSetPanelAp == null) {
			fieldSetPanelAp = (ContainerAp) new FieldsetPanelAp();
			fieldSetPanelAp.setId(getFlexNumber());
			fieldSetPanelAp.setKey(getFlexNumber());
			fieldSetPanelAp.setCollapsible(false);
			fieldSetPanelAp.setGrow(0);
			fieldSetPanelAp.setShrink(0);
			fieldSetPanelAp.setWidth(new LocaleString("100%"));
		}

		Map<String, FieldAp> fieldApMap = new HashMap<>(16);
		// Field controls of the objectNumber form are templates for fields this form does not
		// have; an empty objectNumber leaves the map empty.
		if (!SWCStringUtils.isEmpty(objectNumber)) {
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(objectNumber, MetaCategory.Form),
					MetaCategory.Form);
			List<ControlAp<?>> items = formMeta.getItems();
			for (ControlAp<?> item : items) {
				if (item instanceof FieldAp) {
					fieldApMap.put(item.getKey(), (FieldAp) item);
				}
			}
		}

		List<Map<String, Object>> fields = (List<Map<String, Object>>) entryData.get("fields");

		// Clearing the children means the panel holds only the entry's fields, even when it was
		// reused from the form metadata.
		fieldSetPanelAp.getItems().clear();

		for (Map<String, Object> field : fields) {
			String fieldNumber = (String) field.get("fieldNumber");
			if (!CollectionUtils.isEmpty(blackSet) && blackSet.contains(fieldNumber)) {
				continue;
			}

			FieldAp fieldAp = null;
			DynamicProperty property = (DynamicProperty) field.get("prop");
			// A field already on this form reuses its own control as template; any other field is
			// visible in the listed states and locked in submit and audit.
			if (controlApMap.containsKey(fieldNumber)) {
				fieldAp = VerifyBillViewHelper.getInstance().createFieldAp((FieldAp) controlApMap.get(fieldNumber), property);
			} else {
				fieldAp = VerifyBillViewHelper.getInstance().createFieldAp(fieldApMap.get(fieldNumber), property);
				fieldAp.setVisible("init,new,edit,view,submit,audit");
				fieldAp.setLock("submit,audit");
			}
			if (fieldAp == null) {
				continue;
			}
			fieldSetPanelAp.getItems().add(fieldAp);
		}

		// The panel caption is the display name of the entity whose number is entryData's
		// "bizObjectId".
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObjectId);
		fieldSetPanelAp.setName(dataEntityType.getDisplayName());
		fieldSetPanelAp.getItems().sort(Comparator.comparingInt(controlAp ->
				MapUtils.getInteger(fieldIndexMap, controlAp.getKey(), Integer.MAX_VALUE)));
		return fieldSetPanelAp;
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);

		String key = e.getKey();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Map<String, Object> entryData = (Map<String, Object>) SerializationUtils
				.deSerializeFromBase64(
						(String) customParams.get("entryData"));
		String cardType = (String) entryData.get("cardType");
		List<Map<String, Object>> fields = (List<Map<String, Object>>) entryData.get("fields");
		// If two entries share a fieldNumber, the first one is kept.
		Map<String, Map<String, Object>> fieldDataMap = fields.stream().collect(
				Collectors.toMap(item -> (String) item.get("fieldNumber"), Function.identity(), (v1, v2) -> v1));
		Map<String, Object> field = fieldDataMap.get(key);
		// Keys that are not dynamic fields keep the control the parent produced.
		if (CollectionUtils.isEmpty(field)) {
			return;
		}

		String formId = formShowParameter.getFormId();
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
				MetaCategory.Form);
		List<ControlAp<?>> items = formMeta.getItems();
		// Control keys on this form must be unique, because Collectors.toMap without a merge
		// function throws on a duplicate key.
		Map<String, ControlAp<?>> controlApMap = items.stream()
				.collect(Collectors.toMap(item -> item.getKey(), Function.identity()));

		// dynamic fields not present on the form need a runtime edit control
		if ("1".equals(cardType) && !controlApMap.containsKey(key)) {
			DynamicProperty property = (DynamicProperty) field.get("prop");
			FieldEdit fieldEdit = VerifyBillViewHelper.getInstance().createFieldEdit(property,this);
			e.setControl(fieldEdit);
		}

	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs evt) {
		super.getEntityType(evt);

		// Properties are registered on a clone, so the entity type passed in is not the one
		// changed; a failed clone is rethrown as KDException.
		MainEntityType oldMainType = evt.getOriginalEntityType();
		MainEntityType newMainType = null;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
		}

		registryDynamicProps(newMainType);

		evt.setNewEntityType(newMainType);
	}

	/**
	 * Only card type "1" gets dynamic properties; the helper receives the fields together with the
	 * key set of this form's controls.
	 */
	private void registryDynamicProps(MainEntityType newMainType) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Map<String, Object> entryData = (Map<String, Object>) SerializationUtils
				.deSerializeFromBase64(
						(String) customParams.get("entryData"));
		String cardType = (String) entryData.get("cardType");
		List<Map<String, Object>> fields = (List<Map<String, Object>>) entryData.get("fields");

		String formId = formShowParameter.getFormId();
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
				MetaCategory.Form);
		List<ControlAp<?>> items = formMeta.getItems();
		Map<String, ControlAp<?>> controlApMap = items.stream()
				.collect(Collectors.toMap(item -> item.getKey(), Function.identity()));

		if ("1".equals(cardType)) {
			VerifyBillViewHelper.getInstance().createAndRegistryDynamicProps(fields, newMainType, controlApMap.keySet());

		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Map<String, Object> entryData = (Map<String, Object>) SerializationUtils
				.deSerializeFromBase64(
						(String) customParams.get("entryData"));
		String objectNumber = (String) customParams.get("objectNumber");
		String cardType = (String) entryData.get("cardType");
		if ("1".equals(cardType)) {
			List<Map<String, Object>> fields = (List<Map<String, Object>>) entryData.get("fields");
			if (CollectionUtils.isEmpty(fields)) {
				return;
			}
			String formId = formShowParameter.getFormId();
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
					MetaCategory.Form);
			List<ControlAp<?>> items = formMeta.getItems();
			Map<String, ControlAp<?>> controlApMap = new HashMap<>(16);
			Map<String, Integer> fieldIndexMap = new HashMap<>(16);
			for (int i = 0; i < items.size(); i++) {
				ControlAp<?> item = items.get(i);
				controlApMap.put(item.getKey(), item);
				fieldIndexMap.put(item.getKey(), i);
			}
			// controls already on the original form are not added again
			Set<String> blackSet = new HashSet<>( (Collection<String>) MapUtils
					.getObject(customParams, "originalFields", Collections.emptyList()));

			// The panel is built without a black list, so it keeps every entry field for the
			// metadata update below; form-owned keys are filtered only from the runtime controls.
			ContainerAp<Container> dynamicPanel = createDynamicPanel(controlApMap, objectNumber, entryData, fieldIndexMap,
					Collections.emptySet());

			Container myFldPanel = this.getView().getControl(getFlexNumber());

			List<Control> tempItems = new ArrayList<>(10);
			// Without "originalFields", as when loadCustomControlMetas has not stored it, the
			// default empty list filters nothing.
			for (Control tempItem : ((Container) dynamicPanel.buildRuntimeControl()).getItems()) {
				if (blackSet.contains(tempItem.getKey())) {
					continue;
				}
				tempItems.add(tempItem);
			}
			myFldPanel.getItems().addAll(tempItems);
			// The control index is rebuilt so the appended controls can be found by key.
			this.getView().createControlIndex(myFldPanel.getItems());

			// Sends the full panel metadata, including form-owned fields, to the client under the
			// flex key.
			this.getView().updateControlMetadata(getFlexNumber(), dynamicPanel.createControl());

		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

	}
}
