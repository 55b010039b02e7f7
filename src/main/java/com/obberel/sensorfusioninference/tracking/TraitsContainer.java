/*
 * Snapshots the traits that TraitsCollectionFragment saved in the "traits" shared preferences as
 * strings plus one accuracy flag. It can check them for completeness or copy them into the
 * generated TrackingData.TraitsContainer message.
 */
package com.obberel.sensorfusioninference.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class TraitsContainer implements Serializable {
    static final long serialVersionUID = -215893200452304006L;

    private String weight;
    private String height;
    private String weightUnit;
    private String heightUnit;
    private String age;
    private String sex;
    private boolean accurate;

    public TraitsContainer(){}

    /**
     * Missing keys read as "" or false, so isUsable stays false until the fragment has saved
     * values.
     */
    public TraitsContainer(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "traits", Context.MODE_PRIVATE);

        this.weight = sp.getString("weight", "");
        this.height = sp.getString("height", "");
        this.weightUnit = sp.getString("weight_unit", "");
        this.heightUnit = sp.getString("height_unit", "");
        this.age = sp.getString("birthday", "");
        this.sex = sp.getString("sex", "");
        this.accurate = sp.getBoolean("accurate_information", false);
    }

    /**
     * Copies every field unchanged, units and flag included, into a newly built message.
     */
    public com.obberel.sensorfusioninference.datamodel.TrackingData.TraitsContainer toProto() {
        return com.obberel.sensorfusioninference.datamodel.TrackingData.TraitsContainer.newBuilder()
                .setWeight(weight)
                .setWeightUnit(weightUnit)
                .setHeight(height)
                .setHeightUnit(heightUnit)
                .setSex(sex)
                .setAccurate(accurate)
                .setAge(age)
                .build();
    }

    /**
     * Only age, weight, height and sex are checked. Units and the accuracy flag are not, and a
     * value of " " counts as filled.
     */
    public boolean isUsable(){
        return !this.age.isEmpty() &&  !this.weight.isEmpty() && !this.height.isEmpty() && !this.sex.isEmpty();
    }

}
