package cn.com.belvetor.client.ui.user;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belvetor.client.R;
import cn.com.belvetor.client.model.AddressEntity;

import java.util.List;

/**
 * 地址列表适配器：每行显示地址的名称和详细地址，点击一行回调 ItemClickListener。
 */
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

    private List<AddressEntity> addressEntities;
    private ItemClickListener itemClickListener;

    /**
     * A null list shows no rows.
     */
    public void setAddressEntities(List<AddressEntity> addressEntities) {
        this.addressEntities = addressEntities;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AddressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_address, parent, false));
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        final AddressEntity entity = addressEntities.get(position);
        holder.tvLabel.setText(entity.label);
        holder.tvAddress.setText(entity.address);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(entity);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return addressEntities == null ? 0 : addressEntities.size();
    }

    static class AddressViewHolder extends RecyclerView.ViewHolder {
        TextView tvLabel;
        TextView tvAddress;

        AddressViewHolder(View itemView) {
            super(itemView);
            tvLabel = (TextView) itemView.findViewById(R.id.tv_label);
            tvAddress = (TextView) itemView.findViewById(R.id.tv_address);
        }
    }

    public interface ItemClickListener {
        void onItemClick(AddressEntity entity);
    }
}
