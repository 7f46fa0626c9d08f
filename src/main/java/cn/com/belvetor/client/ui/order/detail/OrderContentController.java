/*
 * Fills an order detail layout, inflated by the caller, from one OrderEntity. The constructor
 * looks up every child view once. Each setOrder call then rebuilds the repair item rows and the
 * total price, shows the engineer or a placeholder, writes the status, times and text fields, and
 * links the progress row to OrderProgressesActivity. setOrder can be called again with another
 * order: the repair rows are cleared and any pending avatar load is cancelled first. A separate
 * pair of methods shows and dismisses an indeterminate progress dialog.
 */
package cn.com.belvetor.client.ui.order.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.EngineerProfile;
import cn.com.belvetor.client.model.OrderEntity;
import cn.com.belvetor.client.model.OrderState;
import cn.com.belvetor.client.model.RepairEntity;
import cn.com.belvetor.client.ui.user.EngineerProfileActivity;
import cn.com.belvetor.client.utils.TimeHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.Locale;

/**
 * Holds no order until setOrder is called; the click listeners it sets read the order that was
 * current when they were attached.
 */
public class OrderContentController {
    private Context context;
    private View root;

    private ImageView imgEngineerAvatar;
    private DisplayImageOptions displayAvatarOptions;

    private MaterialDialog progressDialog;

    private OrderEntity order;

    private View llProgresses;
    private TextView tvProgressesLabel;
    private TextView tvProgressesTime;
    private TextView tvNumber;
    private TextView tvTime;
    private TextView tvAddress;
    private View llEngineer;
    private TextView tvEngineerName;
    private TextView tvEngineerJobNumber;
    private TextView tvRequirement;
    private TextView tvSummary;

    private LinearLayout llRepairContainer;
    private LinearLayout llRepairItemContainer;
    private TextView tvTotalPrice;
    private TextView tvRepairEmpty;

    public OrderContentController(Context context, View root) {
        this.context = context;
        this.root = root;
        // Same avatar options as the scheduled list: rounded display, default_avatar on empty URI
        // or failure, memory and disk cache, RGB_565, no scaling.
        this.displayAvatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.NONE)
                .build();
        // Must run after root is assigned, because every lookup goes through root.findViewById.
        init();
    }

    private void init() {
        this.llProgresses = root.findViewById(R.id.ll_progresses);
        this.tvProgressesLabel = (TextView) root.findViewById(R.id.tv_progresses_label);
        this.tvProgressesTime = (TextView) root.findViewById(R.id.tv_progresses_time);
        this.tvNumber = (TextView) root.findViewById(R.id.tv_number);
        this.tvTime = (TextView) root.findViewById(R.id.tv_time);
        this.tvAddress = (TextView) root.findViewById(R.id.tv_address);
        this.llEngineer = root.findViewById(R.id.ll_engineer);
        this.imgEngineerAvatar = (ImageView) root.findViewById(R.id.img_engineer_avatar);
        this.tvEngineerName = (TextView) root.findViewById(R.id.tv_engineer_name);
        this.tvEngineerJobNumber = (TextView) root.findViewById(R.id.tv_engineer_job_number);
        this.tvRequirement = (TextView) root.findViewById(R.id.tv_requirement);
        this.tvSummary = (TextView) root.findViewById(R.id.tv_summary);
        this.llRepairContainer = (LinearLayout) root.findViewById(R.id.ll_repair_container);
        this.llRepairItemContainer = (LinearLayout) root.findViewById(R.id.ll_repair_item_container);
        this.tvTotalPrice = (TextView) root.findViewById(R.id.tv_total_price);
        this.tvRepairEmpty = (TextView) root.findViewById(R.id.tv_repair_empty);
    }

    public void setOrder(final OrderEntity order) {
        // Stored before initRepairs and initProfile, which both read this field rather than the
        // parameter.
        this.order = order;
        initRepairs();
        initProfile();
        // The status label comes from OrderState.getMessageByCode; the time next to it is the
        // order's updateTime, while tvTime shows createTime.
        tvProgressesLabel.setText(OrderState.getMessageByCode(order.state));
        tvProgressesTime.setText(TimeHelper.parseToYYYYMMDDHHMM(order.updateTime));
        tvTime.setText(TimeHelper.parseToYYYYMMDDHHMM(order.createTime));
        tvNumber.setText(order.orderId);
        tvAddress.setText(order.address);
        tvRequirement.setText(order.requirement);
        tvSummary.setText(order.summary);
        // Captures the order passed in, so a later setOrder replaces this listener with one for
        // the new order id.
        llProgresses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderProgressesActivity.launch(context, order.orderId);
            }
        });
    }

    private void initProfile() {
        final EngineerProfile engineerProfile = order.engineerProfile;
        // An engineer is assigned when the profile is non-null with a non-zero id; otherwise the
        // views go back to the layout's defaults. An avatar still loading for an earlier order is
        // cancelled first.
        ImageLoader.getInstance().cancelDisplayTask(imgEngineerAvatar);
        if (engineerProfile != null && engineerProfile.engineerId != 0) {
            tvEngineerName.setText(engineerProfile.nickname);
            tvEngineerJobNumber.setText(engineerProfile.jobNumber);
            if (!TextUtils.isEmpty(engineerProfile.avatar)) {
                ImageLoader.getInstance().displayImage(engineerProfile.avatar, imgEngineerAvatar, displayAvatarOptions);
            } else {
                imgEngineerAvatar.setImageResource(R.drawable.default_avatar);
            }
        } else {
            tvEngineerName.setText(R.string.order_text_engineer);
            tvEngineerJobNumber.setText("");
            imgEngineerAvatar.setImageResource(R.drawable.default_avatar);
        }

        // The listener checks the captured engineerProfile at click time. It opens the engineer's
        // profile when one is assigned and otherwise shows a fixed toast message.
        llEngineer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (engineerProfile != null && engineerProfile.engineerId != 0) {
                    EngineerProfileActivity.launch(context, engineerProfile.engineerId);
                } else {
                    ToastHelper.makeText(context, "暂时没有匹配到工程师，请耐心等待！");
                }
            }
        });
    }

    private void initRepairs() {
        // Cleared first so repeated setOrder calls do not append a second copy of the rows.
        llRepairItemContainer.removeAllViews();

        List<RepairEntity> itemEntities = order.repairItems;
        if (itemEntities != null && itemEntities.size() > 0) {
            for (int i = 0; i < itemEntities.size(); i++) {
                View view = getServiceView(llRepairItemContainer,itemEntities.get(i));
                // Each row is tagged with its index in repairItems, for example 0, 1, 2 for three
                // items.
                view.setTag(i);
                llRepairItemContainer.addView(view);
            }

            // The total comes from RepairEntity.getTotalPriceSpannable over the whole list, not
            // from the rows built above.
            tvTotalPrice.setText(RepairEntity.getTotalPriceSpannable(context, order.repairItems));
            tvRepairEmpty.setVisibility(View.GONE);
            llRepairContainer.setVisibility(View.VISIBLE);
        } else {
            // With a null or empty list, only the empty-state text is shown; the item container
            // was already emptied above.
            tvRepairEmpty.setVisibility(View.VISIBLE);
            llRepairContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates against the parent for layout params without attaching; initRepairs adds the view
     * itself.
     */
    private View getServiceView(ViewGroup parent, RepairEntity repairEntity) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_my_order_detail, parent, false);
        TextView tvRepairName = (TextView) view.findViewById(R.id.text_repair_name);
        TextView tvRepairProduct = (TextView) view.findViewById(R.id.text_repair_product);
        TextView tvPrice = (TextView) view.findViewById(R.id.text_price);
        TextView tvCount = (TextView) view.findViewById(R.id.text_count);

        // Class label then item label, separated by one space.
        tvRepairName.setText(String.format(Locale.ENGLISH, "%1$s %2$s", repairEntity.classLabel, repairEntity.itemLabel));
        // Hidden by default and shown only when a category label exists; for example, category
        // "A", brand "B" and model "C" give "A B C".
        tvRepairProduct.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(repairEntity.categoryLabel)) {
            tvRepairProduct.setVisibility(View.VISIBLE);
            tvRepairProduct.setText(String.format(Locale.ENGLISH, "%1$s %2$s %3$s", repairEntity.categoryLabel, repairEntity.brandLabel, repairEntity.modelLabel));
        }
        // The English locale keeps a dot as the decimal mark and rounds to two places, so 12.5
        // shows as "12.50".
        tvPrice.setText(String.format(Locale.ENGLISH, "%.2f", repairEntity.price));
        tvCount.setText(String.format(Locale.ENGLISH, "×%d", repairEntity.count));
        // A count of 1 or less hides the "×1" text but keeps its space; a count of 3 shows "×3".
        tvCount.setVisibility(repairEntity.count <= 1 ? View.INVISIBLE : View.VISIBLE);

        return view;
    }

    //============================ Loading dialog =============================

    /**
     * Show progress dialog
     */
    protected void showProgressDialog(String message) {
        // Each call builds a new dialog and replaces the field, so dismissProgressDialog acts only
        // on the most recent one.
        initProgressDialog(message);
        progressDialog.show();
    }

    /**
     * Dismiss loading dialog
     */
    protected void dismissProgressDialog() {
        // The null check covers a dismiss before any dialog has been shown.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void initProgressDialog(String message) {
        // An empty or null message gives an indeterminate spinner with no content text.
        if (!TextUtils.isEmpty(message)) {
            progressDialog = new MaterialDialog.Builder(context)
                    .progress(true, 0)
                    .content(message)
                    .build();
        } else {
            progressDialog = new MaterialDialog.Builder(context)
                    .progress(true, 0)
                    .build();
        }
    }

}
