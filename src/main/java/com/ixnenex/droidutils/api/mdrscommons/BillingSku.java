/*
 * Holds one purchasable billing item: identifiers, display text, price, provider, owner package,
 * upgrade targets and display order. It can be passed between Android components as a Parcelable.
 * Only sku, type, name, subtitle, price, paymentProvider, description and enabled go through a
 * Parcel, in one fixed order that writeToParcel and the Parcel constructor must share.
 * ownerPackage, upgradeSkuMessage, upgradeSkus and displayOrder are not parcelled, so an instance
 * rebuilt from a Parcel has null, null, an empty list and 0 for them.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BillingSku implements Parcelable {

    private String sku;
    private String type;
    private String name;
    private String subtitle;
    private String price;
    private String paymentProvider;
    private String description;
    private String ownerPackage;
    private String upgradeSkuMessage;
    private boolean enabled;
    /**
     * Starts as an empty list, so getUpgradeSkus returns a non-null list until setUpgradeSkus
     * replaces it. The getter hands out this same list, so caller edits change the object.
     */
    private List<String> upgradeSkus = new ArrayList<>();
    /**
     * Stays 0 unless set, including on instances rebuilt from a Parcel.
     */
    private int displayOrder = 0;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPaymentProvider() {
        return paymentProvider;
    }

    public void setPaymentProvider(String paymentProvider) {
        this.paymentProvider = paymentProvider;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwnerPackage() {
        return ownerPackage;
    }

    public void setOwnerPackage(String ownerPackage) {
        this.ownerPackage = ownerPackage;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getUpgradeSkuMessage() {
        return upgradeSkuMessage;
    }

    public void setUpgradeSkuMessage(String upgradeSkuMessage) {
        this.upgradeSkuMessage = upgradeSkuMessage;
    }

    /**
     * Gson builds BillingSku entries through this constructor when MDRSApplication is read from
     * JSON. Other callers can use it and fill the fields through setters.
     */
    public BillingSku() {

    }

    /**
     * Reads values in exactly the order writeToParcel wrote them. Adding a parcelled field means
     * adding it at the same position in both methods, or every later value shifts into the wrong
     * field.
     */
    protected BillingSku(Parcel in) {
        sku = in.readString();
        type = in.readString();
        name = in.readString();
        subtitle = in.readString();
        price = in.readString();
        paymentProvider = in.readString();
        description = in.readString();
        // The flag comes back from one byte: nonzero is true, so the 1 written for true reads back
        // as true and 0 as false.
        enabled = in.readByte() != 0;
    }

    /**
     * Android's Parcelable mechanism looks up this static CREATOR field to rebuild single
     * instances and arrays.
     */
    public static final Creator<BillingSku> CREATOR = new Creator<BillingSku>() {
        @Override
        public BillingSku createFromParcel(Parcel in) {
            return new BillingSku(in);
        }

        @Override
        public BillingSku[] newArray(int size) {
            return new BillingSku[size];
        }
    };

    public List<String> getUpgradeSkus() {
        return upgradeSkus;
    }

    public void setUpgradeSkus(List<String> upgradeSkus) {
        this.upgradeSkus = upgradeSkus;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcelled contents hold only strings and a byte, with no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sku);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(subtitle);
        dest.writeString(price);
        dest.writeString(paymentProvider);
        dest.writeString(description);
        // Stored as one byte, 1 for true and 0 for false, because Parcel is written here without a
        // boolean write call.
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

}
