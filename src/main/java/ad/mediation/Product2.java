/*
 * Holds one store item, with helpers that map a sku string to a category code and test categories.
 * categoryOf derives the code from substrings of the sku, and isCloudTier and isValidCategory
 * check codes of that form. mergeFrom fills this item's blank display fields from matching items
 * in another list. Fields default to empty strings, so most checks can call methods on them
 * directly.
 */
package ad.mediation;

import java.util.List;

public class Product2{
    public String sku = "";
    public String category = "";
    public String orderId = "";
    public String title = "";
    public String description = "";
    public boolean owned = false;
    public String displayName = "";
    public String price = "";
    public String currency = "";
    public String iconUrl = "";
    public String subtitle = "";
    /**
     * Holds the store's own detail object. GooglePlayProvider casts it to SkuDetails when
     * launching a purchase.
     */
    public Object skuDetails = null;

    /**
     * Null, empty, PROMODE and ADVERTS are invalid. Any other string, including the cloud codes,
     * is valid.
     */
    public static boolean isValidCategory(String category){
        if (category == null){
            return false;
        }
        return !category.isEmpty() && !category.equals("PROMODE") && !category.equals("ADVERTS") && !category.equals("");
    }

    /**
     * True for the eleven fixed cloud codes, or when the sku contains cloud in any case; for
     * example, sku Cloud_Extra with an empty category gives true. ADVERTS and PROMODE return false
     * before the sku is checked, even if the sku mentions cloud.
     */
    public boolean isCloudTier(){
        if (category.equals("ADVERTS")){
            return false;
        }
        if (category.equals("PROMODE")){
            return false;
        }
        if (category.equals("C0050")){
            return true;
        }
        if (category.equals("C0100")){
            return true;
        }
        if (category.equals("C0200")){
            return true;
        }
        if (category.equals("C0250")){
            return true;
        }
        if (category.equals("C0500")){
            return true;
        }
        if (category.equals("C0750")){
            return true;
        }
        if (category.equals("C1000")){
            return true;
        }
        if (category.equals("C1500")){
            return true;
        }
        if (category.equals("C2000")){
            return true;
        }
        if (category.equals("C2500")){
            return true;
        }
        if (category.equals("C5000")){
            return true;
        }
        if (this.sku.toLowerCase().contains("cloud")){
            return true;
        }
        return false;
    }

    public boolean hasValidCategory(){
        return isValidCategory(category);
    }

    /**
     * An item matches when its non-empty category equals this one ignoring case, or otherwise when
     * its sku equals this sku ignoring case. Only blank price, currency, icon and subtitle are
     * filled, so the first matching item with a value wins and existing values are never
     * overwritten.
     */
    public void mergeFrom(List<Product2> deta){
        for (int i = 0; i < deta.size(); i++){
            Product2 item = deta.get(i);
            if ((item.category == null) || (item.category.isEmpty()) || !item.category.equalsIgnoreCase(this.category)){
                // match by category, otherwise by sku
                if ((item.sku == null) || !item.sku.equalsIgnoreCase(this.sku)){
                    // categories and skus don't match
                    continue;
                }
            }
            if (this.price.isEmpty() && (!item.price.isEmpty())){
                this.price = item.price;
            }
            if (this.currency.isEmpty() && (!item.currency.isEmpty())){
                this.currency = item.currency;
            }
            if (this.iconUrl.isEmpty() && (!item.iconUrl.isEmpty())){
                this.iconUrl = item.iconUrl;
            }
            if (this.subtitle.isEmpty() && (!item.subtitle.isEmpty())){
                this.subtitle = item.subtitle;
            }
        }
    }

    /**
     * Checks run in a fixed order, so the first match wins. For example, cloud_25000 gives C5000
     * because 5000 is tested before 2500, and cloud_advert_1000 gives ADVERTS. A sku matching no
     * rule gives an empty string.
     */
    public static String categoryOf(String sku){
        String s = sku.toLowerCase();

        if (s.contains("advert")){
            return "ADVERTS";
        }

        if (s.contains("promode")){
            return "PROMODE";
        }

        if (s.contains("cloud") && s.contains("5000")){
            return "C5000";
        }
        if (s.contains("cloud") && s.contains("2500")){
            return "C2500";
        }
        if (s.contains("cloud") && s.contains("2000")){
            return "C2000";
        }
        if (s.contains("cloud") && s.contains("1500")){
            return "C1500";
        }
        if (s.contains("cloud") && s.contains("1000")){
            return "C1000";
        }
        if (s.contains("cloud") && s.contains("0750")){
            return "C0750";
        }
        if (s.contains("cloud") && s.contains("0500")){
            return "C0500";
        }
        if (s.contains("cloud") && s.contains("0250")){
            return "C0250";
        }
        if (s.contains("cloud") && s.contains("0200")){
            return "C0200";
        }
        if (s.contains("cloud") && s.contains("0100")){
            return "C0100";
        }
        if (s.contains("cloud") && s.contains("0050")){
            return "C0050";
        }
        return "";
    }

}
