// Stand-in for the platform's form view interface: what a plug-in asks of the form it runs in.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    String getPageId();

    IPageCache getPageCache();

    /** A service of the view: the host offers its page cache (IPageCache); null for others. */
    default <T> T getService(Class<T> type) {
        return type == IPageCache.class ? type.cast(getPageCache()) : null;
    }

    void showMessage(String message);

    void download(String url);

    void cacheFormShowParameter();

    /** The open form of this page id in the same host, or null. */
    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    Control getRootControl();

    void createControlIndex(List<Control> controls);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void sendFormAction(IFormView view);

    /** A confirm whose buttons carry the given captions (6 = Yes, 7 = No). */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
        Map<Integer, String> btnNameMaps);

    /** Enables or locks the fields on one row of their entry. */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    /** Sends a control's (or an entry grid's) current data to the client again. */
    void updateView(String key);

    /** Asks the client to run one of its callbacks (such as a sum of the grid's rows). */
    void addClientCallBack(String callBack);

    /** The number of the entity the form shows. */
    String getEntityId();
}
