/*
 * Runs a child form that marks selected business data entry rows as returned. Before binding it
 * counts the parent view's selected "entryentity" rows and shows the totals in three labels. After
 * the "dosave" operation it sends the entered reason, prefixed with the current user's name, back
 * to the parent and closes. It only works when opened with a parent view that has an "entryentity"
 * grid.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;

/**
 * 打回标记处理
 */
public class BizDataFailFlagPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        // The security flag check runs before the default pre-open handling.
        SWCSecurityServiceHelper.checkSwcSecurityFlag(evt);
        super.preOpenForm(evt);
    }
    
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        init();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "dosave":
                afterSaveDo();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // Selected indices from the parent grid are used directly as positions in the parent entry
        // collection.
        DynamicObjectCollection bizDataBillEntry =
            getView().getParentView().getModel().getEntryEntity("entryentity");
        int[] selectRows = BizDataHelper.getEntryIndexArrByEntryName(getView().getParentView(), "entryentity");
        int flagNum = 0;
        for (int row : selectRows) {
            DynamicObject bizDataDy = bizDataBillEntry.get(row);
            String dataApproveStatus = bizDataDy.getString("dataapprovestatus");
            // Rows whose dataapprovestatus is "1" count as already flagged. For example, 5
            // selected rows with 2 at "1" show totalnum 5, flagnum 2 and noflagnum 3.
            if ("1".equals(dataApproveStatus)) {
                flagNum++;
            }
        }
        int totalNum = selectRows.length;
        Label labelTotal = (Label)getView().getControl("totalnum");
        labelTotal.setText(String.valueOf(totalNum));
        Label labelFlag = (Label)getView().getControl("flagnum");
        labelFlag.setText(String.valueOf(flagNum));
        Label labelNoFlag = (Label)getView().getControl("noflagnum");
        labelNoFlag.setText(String.valueOf(totalNum - flagNum));
    }

    /**
     * 保存后处理
     */
    private void afterSaveDo() {
        Map<String, String> returnData = new HashMap<>(16);
        String approveDesc = getModel().getDataEntity().getString("approvedesc");
        // 当前用户ID
        long currUserId = RequestContext.get().getCurrUserId();
        // 用户信息获取
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(currUserId);

        // If no user info is found the name stays empty, so the result reads "：" followed by the
        // reason.
        String userName = "";
        if (userInfo != null) {
            // 用户姓名
            userName = (String)userInfo.get("name");
        }
        // Joins name and reason with a full-width colon, e.g. a user named Li with reason "wrong
        // amount" gives "Li：wrong amount".
        returnData.put("approvedesc", MessageFormat.format("{0}：{1}", userName, approveDesc));
        // 回传不通过原因
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
