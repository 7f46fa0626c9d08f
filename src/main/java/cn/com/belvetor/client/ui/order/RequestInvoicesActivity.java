/*
 * Collects an invoice request from a form of labelled rows and submits it after checking it
 * against the maximum amount the server allows. onCreate builds the rows, prefilled from the
 * stored user profile, and starts loading that maximum in the background. The submit button runs
 * the field checks in order and stops at the first failure with a toast. Until the maximum
 * arrives, or if loading it fails, the limit stays 0 and every positive amount is rejected. A
 * successful submission closes the screen, and the menu offers a link to the invoice history.
 */
package cn.com.belvetor.client.ui.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.InvoiceEntity;
import cn.com.belvetor.client.model.UserProfile;
import cn.com.belvetor.client.net.InvoicesApi;
import cn.com.belvetor.client.net.api.ApiAsyncTask;
import cn.com.belvetor.client.net.api.ApiException;
import cn.com.belvetor.client.ui.base.BaseActivity;
import cn.com.belvetor.client.utils.MathHelper;
import cn.com.belvetor.client.utils.RegularHelper;
import cn.com.belvetor.client.utils.ToastHelper;

import java.util.Locale;

/**
 * 发票申请
 *
 */
public class RequestInvoicesActivity extends BaseActivity {

    /**
     * Maximum amount that may be requested. It is written only by loadInvoiceLimit on success and
     * read by doRequest.
     */
    private float invoicesLimit = 0f;

    private ProgressBar progressBarInvoiceLimit;
    private TextView textMaxInvoices;
    private EditText editAmount;
    private EditText editCategory;
    private EditText editTitle;
    private EditText editAddress;
    private EditText editMobile;
    private EditText editContact;

    public static void launch(Context context){
        context.startActivity(new Intent(context, RequestInvoicesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_invoices);

        initView();
        loadInvoiceLimit();

        setupActionBar();
    }

    private void initView(){
        // The profile may be absent, in which case the phone and contact rows start empty.
        UserProfile userProfile = UserProfile.read(this);
        textMaxInvoices = (TextView) findViewById(R.id.tv_max_invoices);
        // Each row is a title plus an editable field. The amount row carries only a hint, while
        // the category and title rows start with fixed text.
        editAmount = initItem(R.id.row_amount, "发票金额", null, "申请单位（元）");
        // Only digits are accepted, so the amount is a whole number with no sign or decimal point,
        // and Float.valueOf in doRequest only ever sees digit strings.
        editAmount.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        editAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
        editCategory = initItem(R.id.row_category, "发票类型", "维修费用", null);
        editTitle = initItem(R.id.row_title, "发票抬头", getString(R.string.prompt_company), null);
        editAddress = initItem(R.id.row_address, "邮寄地址", "", null);
        editMobile = initItem(R.id.row_mobile_number, "联系电话", userProfile != null ? userProfile.mobileNumber : "", null);
        editContact = initItem(R.id.row_contact, "联系人", userProfile != null ? userProfile.nickname : "", null);
        progressBarInvoiceLimit = (ProgressBar) findViewById(R.id.progressBar_invoice_limit);

        findViewById(R.id.btn_request).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRequest();
            }
        });
    }

    /**
     * Fills one included row and returns its editable field, or returns null when the row view is
     * missing. A null or empty content or hint leaves the field's current text or hint untouched.
     */
    private EditText initItem(int viewId, String title, String content, String contentHint){
        View view = findViewById(viewId);
        EditText rowContent = null;
        if (view != null){
            TextView rowTitle = (TextView) view.findViewById(R.id.row_text_title);
            rowContent = (EditText) view.findViewById(R.id.row_edit_content);

            rowTitle.setText(title);
            if (!TextUtils.isEmpty(content)){
                rowContent.setText(content);
            }
            if (!TextUtils.isEmpty(contentHint)){
                rowContent.setHint(contentHint);
            }

            rowContent.clearFocus();
        }
        return rowContent;
    }

    private void doRequest(){
        // Checks run in a fixed order: amount present, amount within the limit, amount above zero,
        // then category, title, address, a valid phone number and contact. The first check that
        // fails shows its toast, and nothing is sent.
        String amount = editAmount.getText().toString().trim();
        if (TextUtils.isEmpty(amount)){
            ToastHelper.makeText(this, "请输入需要申请发票的额度！");
        }else {
            // A very long digit string overflows to infinity, which then fails the limit check
            // like any other amount that is too large.
            float amountNumber = Float.valueOf(amount);
            // While the limit is still 0, this branch catches every positive amount, for example
            // 500 > 0, so requests are blocked until the limit has loaded. An amount of 0 falls
            // through to the next check instead.
            if (amountNumber > invoicesLimit){
                ToastHelper.makeText(this, "申请发票的额度不能大于最大可申请额度！");
            }else if (amountNumber <= 0){
                ToastHelper.makeText(this, "申请发票的额度必须大于0！");
            }else {
                final String category = editCategory.getText().toString().trim();
                if (TextUtils.isEmpty(category)){
                    ToastHelper.makeText(this, "请输入发票类型！");
                }else{
                    final String title = editTitle.getText().toString().trim();
                    if (TextUtils.isEmpty(title)){
                        ToastHelper.makeText(this, "请输入发票抬头！");
                    }else{
                        final String address = editAddress.getText().toString().trim();
                        if (TextUtils.isEmpty(address)){
                            ToastHelper.makeText(this, "请输入邮寄地址！");
                        }else{
                            final String mobileNumber = editMobile.getText().toString().trim();
                            if (!RegularHelper.verifyMobileNumber(mobileNumber)){
                                ToastHelper.makeText(context, R.string.error_invalid_mobile_number);
                            }else{
                                final String contact = editContact.getText().toString().trim();
                                if (TextUtils.isEmpty(contact)){
                                    ToastHelper.makeText(this, "请输入联系人姓名！");
                                }else{
                                    final InvoiceEntity invoiceEntity = new InvoiceEntity();
                                    invoiceEntity.amount = MathHelper.formatterMoney(amountNumber);
                                    invoiceEntity.category = category;
                                    invoiceEntity.title = title;
                                    invoiceEntity.address = address;
                                    invoiceEntity.mobileNumber = mobileNumber;
                                    invoiceEntity.contactName = contact;
                                    // Submission shows a progress message. On error the task's
                                    // message is shown and the form stays open for another
                                    // attempt; otherwise a success toast appears and the screen
                                    // closes.
                                    new ApiAsyncTask<InvoiceEntity>(context, "正在提交申请……"){

                                        @Override
                                        protected InvoiceEntity doInBackground() throws ApiException {
                                            return InvoicesApi.getInstance(RequestInvoicesActivity.this.context).invoice(invoiceEntity);
                                        }

                                        @Override
                                        protected void onPostExecute(InvoiceEntity invoiceEntity) {
                                            super.onPostExecute(invoiceEntity);
                                            if (isError()){
                                                ToastHelper.makeText(RequestInvoicesActivity.this, message);
                                            }else{
                                                ToastHelper.makeText(RequestInvoicesActivity.this, "已成功提交申请！");
                                                finish();
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void loadInvoiceLimit(){
        // The progress bar is visible only while the request runs.
        new ApiAsyncTask<Float>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBarInvoiceLimit.setVisibility(View.VISIBLE);
            }

            @Override
            protected Float doInBackground() throws ApiException {
                return InvoicesApi.getInstance(RequestInvoicesActivity.this.context).limit();
            }

            @Override
            protected void onPostExecute(Float value) {
                super.onPostExecute(value);
                progressBarInvoiceLimit.setVisibility(View.GONE);
                // On failure the limit is left at 0 and displayed as 0, and since loading runs
                // only from onCreate, doRequest rejects every positive amount until the screen is
                // created again.
                if (isError()) {
                    ToastHelper.makeText(RequestInvoicesActivity.this, message);
                    textMaxInvoices.setText(String.format(Locale.ENGLISH, getString(R.string.prompt_max_invoices), 0f));
                }else {
                    // The value passes through MathHelper.formatterMoney before it is stored, so
                    // the limit shown and the limit checked in doRequest are the same number.
                    // Formatting with Locale.ENGLISH keeps the displayed number independent of the
                    // device language.
                    invoicesLimit = MathHelper.formatterMoney(value);
                    textMaxInvoices.setText(String.format(Locale.ENGLISH, getString(R.string.prompt_max_invoices), invoicesLimit));
                }
            }

        }.execute();
    }

    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_request_invoices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen, and the history item opens InvoicesHistoryActivity. Any
        // other item is passed on to the superclass.
        if (id == android.R.id.home){
            finish();
            return true;
        }else if (id == R.id.action_invoices_history){
            InvoicesHistoryActivity.launch(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
