/*
 * Represents one repair item, built from a RepairPOJO or restored from a Parcel, and offers static
 * helpers that summarise a list of items for display: a formatted total, a total with a currency
 * sign as a SpannableString, the label of the priciest item and all labels joined. Both totals
 * come from one private sum of price times count. The Parcel constructor and writeToParcel share a
 * fixed order of five strings, a double and an int.
 */
package cn.com.belvetor.client.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.pojo.RepairPOJO;

import java.util.List;
import java.util.Locale;

/**
 * One repair item of an order: price is the price of one unit, count the number of units.
 */
public class RepairEntity implements Parcelable {

    public String classLabel;
    public String itemLabel;
    public String categoryLabel;
    public String brandLabel;
    public String modelLabel;
    public double price;
    public int count;

    /**
     * Only itemLabel, taken from content, categoryLabel, price and count are set; classLabel,
     * brandLabel and modelLabel stay null.
     */
    public RepairEntity(RepairPOJO repairPOJO) {
        this.itemLabel = repairPOJO.content;
        this.categoryLabel = repairPOJO.categoryLabel;
        // The server sends the price as text; a null or non-numeric string throws here.
        this.price = Double.parseDouble(repairPOJO.price);
        this.count = repairPOJO.count;
    }

    protected RepairEntity(Parcel in) {
        classLabel = in.readString();
        itemLabel = in.readString();
        categoryLabel = in.readString();
        brandLabel = in.readString();
        modelLabel = in.readString();
        price = in.readDouble();
        count = in.readInt();
    }

    /**
     * Sums price times count for each item; a null list sums to 0. Example: 50.0 × 2 plus 28.5 × 1
     * gives 128.5.
     */
    private static double getTotalPrice(List<RepairEntity> repairEntities) {
        double total = 0;
        if (repairEntities != null) {
            for (RepairEntity repairEntity : repairEntities) {
                total += repairEntity.price * repairEntity.count;
            }
        }
        return total;
    }

    /**
     * The total with two decimals, for example "128.50"; "" for a null or empty list.
     */
    public static String getRepairTotalPrice(List<RepairEntity> repairEntities) {
        if (repairEntities == null || repairEntities.size() == 0) {
            return "";
        }
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale is.
        return String.format(Locale.ENGLISH, "%.2f", getTotalPrice(repairEntities));
    }

    /**
     * The total as "¥128.50" with a smaller currency sign.
     */
    public static SpannableString getTotalPriceSpannable(Context context, List<RepairEntity> repairEntities) {
        // Unlike getRepairTotalPrice, a null or empty list gives "¥0.00" rather than "".
        SpannableString price = new SpannableString(String.format(Locale.ENGLISH, "¥%.2f", getTotalPrice(repairEntities)));
        // The span covers index 0 to 1, only the ¥ sign, and sets it to font_normal pixels; the
        // digits keep the text view's own size.
        price.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.font_normal)),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return price;
    }

    /**
     * The item label of the most expensive item; "" for a null or empty list.
     */
    public static String getRepairMaxPriceLabel(List<RepairEntity> repairEntities) {
        RepairEntity max = null;
        if (repairEntities != null) {
            for (RepairEntity repairEntity : repairEntities) {
                // Strict > keeps the first of several items that share the top price; price is per
                // unit, so count is not weighed.
                if (max == null || repairEntity.price > max.price) {
                    max = repairEntity;
                }
            }
        }
        return max == null ? "" : max.itemLabel;
    }

    /**
     * The item labels joined with "+", for example "换屏+换电池"; "" for a null or empty list.
     */
    public static String getRepairDetail(List<RepairEntity> repairEntities) {
        StringBuilder detail = new StringBuilder();
        if (repairEntities != null) {
            for (RepairEntity repairEntity : repairEntities) {
                // A separator goes in only once something has been appended, so there is no
                // leading '+'; if the first label is empty, the second gets no '+' before it.
                if (detail.length() > 0) {
                    detail.append("+");
                }
                detail.append(repairEntity.itemLabel);
            }
        }
        return detail.toString();
    }

    public String getCategoryLabel() {
        return categoryLabel;
    }

    public double getPrice() {
        return price;
    }

    public int getCount() {
        return count;
    }

    public static final Creator<RepairEntity> CREATOR = new Creator<RepairEntity>() {
        @Override
        public RepairEntity createFromParcel(Parcel in) {
            return new RepairEntity(in);
        }

        @Override
        public RepairEntity[] newArray(int size) {
            return new RepairEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor's read order exactly.
        dest.writeString(classLabel);
        dest.writeString(itemLabel);
        dest.writeString(categoryLabel);
        dest.writeString(brandLabel);
        dest.writeString(modelLabel);
        dest.writeDouble(price);
        dest.writeInt(count);
    }
}
