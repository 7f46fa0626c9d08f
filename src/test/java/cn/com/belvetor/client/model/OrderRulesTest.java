/*
 * Checks model rules that need no network or screen: how order state codes map to display text,
 * how repair item lists give totals, labels and a styled price, and how an engineer profile falls
 * back on gender and behaves in a set. Inputs are built straight from POJOs through the item
 * helper, and the AppTestBase context is used only to build the spannable price.
 */
package cn.com.belvetor.client.model;

import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import cn.com.belvetor.client.AppTestBase;
import cn.com.belvetor.client.model.pojo.EngineerPOJO;
import cn.com.belvetor.client.model.pojo.RepairPOJO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OrderRulesTest extends AppTestBase {

    /** The server's state codes give the texts the lists and detail show; an unknown code gives "". */
    @Test
    public void stateCodesAndTexts() {
        assertEquals("等待受理", OrderState.getMessageByCode("cr"));
        assertEquals("等待分配工程师", OrderState.getMessageByCode("wa"));
        assertEquals("分配了工程师", OrderState.getMessageByCode("ea"));
        assertEquals("需要去工厂维修", OrderState.getMessageByCode("rf"));
        assertEquals("等待付款", OrderState.getMessageByCode("wp"));
        assertEquals("支付完成", OrderState.getMessageByCode("oc"));
        assertEquals("顾客取消了维修申请", OrderState.getMessageByCode("cc"));
        assertEquals("", OrderState.getMessageByCode("zz"));
        assertEquals("", OrderState.getMessageByCode(null));
    }

    /** Totals count price times count; the name is the dearest item; the detail joins the items. */
    @Test
    public void repairTotalsAndLabels() {
        List<RepairEntity> items = Arrays.asList(item("换电池", "80", 2), item("换屏", "300", 1), item("清灰", "12.5", 1));
        // Traced: 80 × 2 = 160, plus 300 is 460, plus 12.5 is 472.5, written with two decimals as
        // "472.50"; an empty or null list gives "" rather than zero.
        assertEquals("472.50", RepairEntity.getRepairTotalPrice(items));
        assertEquals("", RepairEntity.getRepairTotalPrice(new ArrayList<RepairEntity>()));
        assertEquals("", RepairEntity.getRepairTotalPrice(null));
        // The 300 item beats 80 (160 with its count) and 12.5, so its label is the one returned.
        assertEquals("换屏", RepairEntity.getRepairMaxPriceLabel(items));
        assertEquals("", RepairEntity.getRepairMaxPriceLabel(null));
        // Labels are joined with "+" in list order; the counts play no part in the text.
        assertEquals("换电池+换屏+清灰", RepairEntity.getRepairDetail(items));
        assertEquals("", RepairEntity.getRepairDetail(null));

        SpannableString price = RepairEntity.getTotalPriceSpannable(context, items);
        assertEquals("¥472.50", price.toString());
        // Exactly one size span is expected, and it ends after the first character, so only the ¥
        // sign gets its own size.
        AbsoluteSizeSpan[] spans = price.getSpans(0, price.length(), AbsoluteSizeSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, price.getSpanEnd(spans[0]));
        // Unlike getRepairTotalPrice, a null list here still gives a zero amount with the sign
        // instead of "".
        assertEquals("¥0.00", RepairEntity.getTotalPriceSpannable(context, null).toString());
    }

    /** An engineer sent without a gender shows 未设置; two copies of one engineer are one set entry. */
    @Test
    public void engineerGenderAndIdentity() {
        EngineerPOJO pojo = new EngineerPOJO();
        pojo.engineerId = 7;
        assertEquals("未设置", new EngineerProfile(pojo).getGenderString());
        // Both profiles wrap the same POJO with engineerId 7, and the set keeps one, so equals and
        // hashCode must agree for them.
        assertEquals(1, new HashSet<>(Arrays.asList(new EngineerProfile(pojo), new EngineerProfile(pojo))).size());
    }

    /**
     * The price stays a string, as the POJO holds it; the entity parses it when totals are asked
     * for.
     */
    private static RepairEntity item(String label, String price, int count) {
        RepairPOJO pojo = new RepairPOJO();
        pojo.content = label;
        pojo.price = price;
        pojo.count = count;
        return new RepairEntity(pojo);
    }
}
