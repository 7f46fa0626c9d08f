package cn.com.belvetor.client.model;

import cn.com.belvetor.client.model.pojo.CityProvincePOJO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A province or a city: its code and name.
 */
public class CityProvinceEntity extends CityProvincePOJO {

    public String getCode() {
        return code;
    }

    /**
     * Rows for a SimpleAdapter, each holding the name under the key "name".
     */
    public static List<Map<String, String>> fromList(List<CityProvinceEntity> entities) {
        List<Map<String, String>> rows = new ArrayList<>(entities.size());
        for (CityProvinceEntity entity : entities) {
            Map<String, String> row = new HashMap<>();
            row.put("name", entity.name);
            rows.add(row);
        }
        return rows;
    }

    /**
     * The position of the entry with that code, or -1.
     */
    public static int getPositionByCode(List<CityProvinceEntity> entities, String code) {
        for (int i = 0; i < entities.size(); i++) {
            if (entities.get(i).code.equals(code)) {
                return i;
            }
        }
        return -1;
    }
}
