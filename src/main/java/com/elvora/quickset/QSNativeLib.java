/*
 * Declares static native entry points into the libraries loaded below; the Java side holds no
 * state and only passes arguments and results through. The static block runs once, when the class
 * is first initialized, so every native call depends on all five libraries having loaded.
 */
package com.elvora.quickset;

/**
 * Wrapper functions for Quickset method calls.
 *
 */
public class QSNativeLib {
    static {
        // The libraries load in this order before any method here can run. If one cannot be found,
        // initialization fails with UnsatisfiedLinkError and the class cannot be used afterwards.
        System.loadLibrary("rctransport");
        System.loadLibrary("curl");
        System.loadLibrary("json");
        System.loadLibrary("qs");
        System.loadLibrary("ndk_jni");

    }

    //main active funcs
    public static native String   QSgetRev();
    public static native int      QSstart(String db_filename);
    public static native int      QSstop();

    public static native int      QSfuzzyThresholdSet(int threshold);
    public static native int      QSfuzzyThresholdGet();

    /**
     * The parameter name marks this codeset id as 1-based, while the index arguments of the
     * getters below are named 0-based; nothing on the Java side converts between them.
     */
    public static native int      QSsendCodeset(int brand_id,int codeset_id_1based);
    public static native int      QSstartStream(byte[] data,int length);
    public static native int      QSgetLastError();

    public static native String   QSgetLastErrorName();


     public static native int       QSretrieveBrands(String ptype,String pattern_string);
     public static native String    QSgetBrandName(int index_0_based);
     public static native int       QSretrieveDeviceTypes();
     public static native String    QSgetDeviceTypeName(int device_type);


     public static native int     QSretrieveCodesets(int codeset_type);
     public static native int     QSretrieveCodesetsByBrand(int brand_id);

    public static native int     QSretrieveModels(int brand_id,String pattern_string);
     public static native String  QSgetModelName(int index_0_based);
     public static native int     QSgetModelFuzzyValue(int index_0_based);

     public static native String    QSgetCodesetName(int index_0_based);
     public static native byte[]    QSgetCodesetBinary(String codesetbinasciiformat_string);

     //Query Mode APIs

     public static native int     QSqueryModeGet();
     public static native int     QSqueryModeReset(int qmode);

     public static native int       QSonlineRetrieveBrands(String url,String brands_json_template,int device_type);
     public static native int       QSonlineRetrieveModels(int brand_id,String url,int device_type);
     public static native int       QSonlineRetrieveCodesetsByBrand(int brand_id,int codeset_type);
     public static native int       QSonlineRetrieveCodesets(int model_id,int codeset_type);

     public static native int       QSonlineGetLastErrorCode();
     public static native String    QSonlineGetLastErrorName();


     public static native int utilsfn(byte[] brand_json_nft_data, int length);
}
