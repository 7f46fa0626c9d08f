/*
 * Reads the invoicing allowance, submits an invoice request and pages through invoice history via
 * ApiClient. The allowance is read as a single JSON element under "amount", and the request body
 * is built from six InvoiceEntity fields. Both the created invoice and the history list are read
 * from the "invoices" key.
 */
package cn.com.belvetor.client.net;

import android.content.Context;

import cn.com.belvetor.client.model.InvoiceEntity;
import cn.com.belvetor.client.net.api.AbstractApi;
import cn.com.belvetor.client.net.api.ApiClient;
import cn.com.belvetor.client.net.api.ApiException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

public class InvoicesApi extends AbstractApi {

    private static InvoicesApi apiInstance;

    private InvoicesApi(Context context) {
        super(context);
    }

    public static InvoicesApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new InvoicesApi(context);
        }
        return apiInstance;
    }

    /**
     * 发票额度
     */
    public Float limit() throws ApiException {
        // getJsonElement picks the element under "amount" and getAsFloat converts it; the
        // primitive is then boxed to the Float return type.
        JsonElement je = getJsonElement(ApiClient.getInstance(context).get("http://api.example/invoices/limit"), "amount");
        return je.getAsFloat();
    }

    /**
     * 开发票
     *
     * @param invoice 发票
     */
    public InvoiceEntity invoice(InvoiceEntity invoice) throws ApiException {

        JsonObject params = new JsonObject();
        params.add("amount", new JsonPrimitive(invoice.amount));
        params.add("category", new JsonPrimitive(invoice.category));
        params.add("title", new JsonPrimitive(invoice.title));
        params.add("address", new JsonPrimitive(invoice.address));
        params.add("mobileNumber", new JsonPrimitive(invoice.mobileNumber));
        params.add("contactName", new JsonPrimitive(invoice.contactName));
        String response = ApiClient.getInstance(context).post("http://api.example/invoices", params.toString());
        // The single created invoice is read from the same "invoices" key that history uses for
        // its list.
        return fromJson(response, "invoices", InvoiceEntity.class);

    }

    /**
     * 发票历史
     *
     * @param page 页码
     */
    public List<InvoiceEntity> history(int page) throws ApiException {
        // The page goes into the path in ASCII digits, so page 2 gives
        // .../invoices/history/page/2.
        String response = ApiClient.getInstance(context).get(String.format(Locale.ENGLISH, "http://api.example/invoices/history/page/%1$d", page));
        Type listType = new TypeToken<List<InvoiceEntity>>(){}.getType();
        return fromJsonList(response, "invoices", listType);
    }

}
