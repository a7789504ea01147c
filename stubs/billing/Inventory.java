// Part of the in-app billing stand-in (see IabHelper): the items the user owns.
package billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }
}
