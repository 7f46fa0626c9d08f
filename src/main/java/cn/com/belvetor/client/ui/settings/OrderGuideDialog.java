package cn.com.belvetor.client.ui.settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.utils.GuideHelper;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * 报修成功后提示在哪里查看订单，只显示一次。
 */
public class OrderGuideDialog extends DialogFragment {

    public static void show(Context context, FragmentManager fragmentManager) {
        if (GuideHelper.isShowOrdersGuide(context)) {
            new OrderGuideDialog().show(fragmentManager, "OrderGuideDialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.order_guide_title)
                .content(R.string.order_guide_content)
                .positiveText(R.string.order_guide_action_ok)
                .build();
    }
}
