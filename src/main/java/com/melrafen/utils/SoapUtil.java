/*
 * Builds SOAP 1.1 requests to the service at Constant.SERVICEURL and turns the responses into
 * result objects. Each public method follows the same path. It checks that keys and values have
 * equal length, then adds each key/value pair as a property of a request object named after the
 * method. It attaches a MySoapHeader with UserName and PassWord text taken from Constant, and
 * calls HttpTransportSE with the action NAMESPACE plus the method name. It then walks the first
 * child of the response. The parsing methods differ in where their entries sit in that child and
 * how deeply they are nested, while UFPay returns the response as a string. retCode, ERRORMESSAGE
 * and the list fields are static and are written during each call before its result is built, so
 * concurrent calls share them.
 */
package com.melrafen.utils;

import android.util.Log;

import com.melrafen.bean.SoapResult;
import com.melrafen.bean.SubjectSoapResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Soap工具类
 */

public class SoapUtil {

    /**
     * Static and shared by every method in this class. Each method that reads VALUE clears it
     * first and again when the call fails, so a call that finds no VALUE node or fails leaves it
     * null.
     */
    private static String retCode;// 接口返回码
    /**
     * Like retCode, it is cleared at the start of each call of the VALUE-reading methods and set
     * only when the response has an ERRORMESSAGE node. getSoapResult_no_value and UFPay leave it
     * untouched.
     */
    private static String ERRORMESSAGE;// 接口返回信息
    /**
     * Each call of the three list-returning methods starts a new list, which its SoapResult wraps,
     * so a later call leaves the lists returned earlier as they are.
     */
    private static ArrayList<HashMap<String, String>> datas;// 存储数据
    /**
     * Holds the SUBJECT being filled by getSoapResult_order_three. It is replaced by a fresh
     * SUBJECT for each child of the SUBJECTS node before that child is added to subjectArrayList.
     */
    private static SubjectSoapResult.SUBJECT subject = null;
    /**
     * Each call starts a new list, which its SubjectSoapResult wraps, so a later call leaves the
     * lists returned earlier as they are.
     */
    private static ArrayList<SubjectSoapResult.SUBJECT> subjectArrayList;// 存储SUBJECT条目
    /**
     * Last Member built by getSoapResult_order_three. Each MEMBER node gets a new instance, which
     * is then stored on the current subject.
     */
    private static SubjectSoapResult.SUBJECT.Member member;

    /**
     * 调用接口，按属性名解析返回的条目
     */
    public static SoapResult getSoapResult(String methodName, String[] keys, String[] values, String[] properties) {
        SoapObject detail;
        SoapObject soapChilds;
        SoapResult soapResult = null;
        // The action is the namespace string with the method name appended directly; no separator
        // is added here.
        String SOAP_ACTION = Constant.NAMESPACE + methodName;
        LogUtils.i(SOAP_ACTION);
        // A length mismatch is only logged. No request is sent, the static fields keep the values
        // of an earlier call, and the method returns null, so callers must null-check the result.
        // Null arrays throw NullPointerException on this line.
        if (keys.length != values.length) {
            Log.e(Constant.DEBUG, "传入参数的属性和值不一致!");
        } else {
            // Reset before the request so that a code, message or entries from an earlier call
            // cannot appear in this result.
            retCode = null;
            ERRORMESSAGE = null;
            datas = new ArrayList<>();
            SoapObject soapObject = new SoapObject(Constant.NAMESPACE, methodName);

            // keys[i] is paired with values[i], and the array order becomes the order of the
            // properties in the request body.
            for (int i = 0; i < keys.length; i++) {
                soapObject.addProperty(keys[i], values[i]);
            }
            // The header is a single MySoapHeader element in the service namespace, with UserName
            // and PassWord children filled from Constant.
            Element[] header = new Element[1];
            header[0] = new Element().createElement(Constant.NAMESPACE, "MySoapHeader");
            Element user = new Element().createElement(Constant.NAMESPACE, "UserName");
            user.addChild(Element.TEXT, Constant.SOAP_HEADER_NAME);
            header[0].addChild(Element.ELEMENT, user);
            Element pwd = new Element().createElement(Constant.NAMESPACE, "PassWord");
            pwd.addChild(Element.TEXT, Constant.SOAP_HEADER_PWD);
            header[0].addChild(Element.ELEMENT, pwd);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.headerOut = header;
            envelope.bodyOut = soapObject;
            LogUtils.i("" + envelope.bodyOut);
            // dotNet makes ksoap2 serialize the body in the form .NET web services expect.
            // setOutputSoapObject on the next line sets bodyOut again to the same request object.
            envelope.dotNet = true;
            //设置输出数据
            envelope.setOutputSoapObject(soapObject);
            envelope.encodingStyle = "UTF-8";
            //新建HttpTransportSE对象
            HttpTransportSE ht = new HttpTransportSE(Constant.SERVICEURL, Constant.TIME_OUT);
            // Only a debug message: the request is still sent when SERVICE_NS is null or empty.
            if (Constant.isDebug && (null == Constant.SERVICE_NS || "".equals(Constant.SERVICE_NS))) {
                System.out.println("------>the url is not get yet.");
                LogUtils.i("------>the url is not get yet.");
            }

            try {
                //使用call方法请求WebService
                ht.call(SOAP_ACTION, envelope);
                if (envelope.getResponse() != null) {
                    // The response and its first property are cast to SoapObject. A response of
                    // another type makes the cast throw, which ends in the catch block below with
                    // retCode set to null.
                    detail = (SoapObject) envelope.getResponse();
                    LogUtils.i("detail:" + detail);
                    soapChilds = (SoapObject) detail.getProperty(0);
                    LogUtils.i("soapChilds:" + soapChilds);
                    //获取retCode的值
                    if (soapChilds.hasProperty("VALUE")) {
                        retCode = soapChilds.getProperty("VALUE").toString();
                        LogUtils.i("VALUE:" + retCode);
                    }
                    //获取ERRORMESSAGE的值
                    if (soapChilds.hasProperty("ERRORMESSAGE")) {
                        ERRORMESSAGE = soapChilds.getProperty("ERRORMESSAGE").toString();
                        LogUtils.i("ERRORMESSAGE:" + ERRORMESSAGE);
                    }
                    // 除去VALUE和ERRORMESSAGE两个节点
                    int count = soapChilds.getPropertyCount() - 2;
                    LogUtils.i("count:" + count);
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            //遍历子节点
                            SoapObject item = (SoapObject) soapChilds.getProperty(i);
                            LogUtils.i("item" + item);
                            //新建一个临时map对象
                            HashMap<String, String> map = new HashMap<>();
                            // 动态将所需属性加入item中
                            for (int j = 0; j < properties.length; j++) {
                                // Only names listed in properties are copied. A name missing from
                                // the item is logged and left out of the map, so callers get null
                                // from map.get rather than an empty string.
                                String proString = properties[j];//需要获取的属性名
                                if (item.hasProperty(proString)) {
                                    map.put(proString, item.getPropertyAsString(proString));
                                } else {
                                    LogUtils.i("该值不存在，请检查！" + proString);
                                }
                            }
                            // One map is added per entry even when none of the requested names was
                            // found, so the list length equals count.
                            datas.add(map);
                        }
                    }

                }
            } catch (Exception e) {
                // Any exception thrown from the call or the parsing is swallowed here. retCode is
                // cleared so that a null code signals failure, but ERRORMESSAGE keeps any value
                // read before the exception.
                e.printStackTrace();
                LogUtils.i("联网获取数据出现异常");
                retCode = null;
            }
            // If the call throws or the response is null, the result is still built from the
            // static fields, so retCode and ERRORMESSAGE are null, and datas holds whatever this
            // call added before the failure.
            soapResult = new SoapResult(retCode, ERRORMESSAGE, datas);
            LogUtils.i("soapResult:" + soapResult.toString());
        }
        // Null only when the key and value lengths differ; otherwise a SoapResult is returned even
        // after a failure.
        return soapResult;
    }

    /**
     * 调用接口，条目从第三个子节点开始
     */
    public static SoapResult getSoapResult_order(String methodName, String[] keys, String[] values, String[] properties) {
        LogUtils.i("联网开始");
        SoapObject detail;
        SoapObject soapChilds;
        SoapResult soapResult = null;
        String SOAP_ACTION = Constant.NAMESPACE + methodName;
        LogUtils.i(SOAP_ACTION);
        if (keys.length != values.length) {
            Log.e(Constant.DEBUG, "传入参数的属性和值不一致!");
        } else {
            // Same reset as in getSoapResult, so this call's result carries only what this
            // response provides.
            retCode = null;
            ERRORMESSAGE = null;
            datas = new ArrayList<>();
            SoapObject soapObject = new SoapObject(Constant.NAMESPACE, methodName);

            for (int i = 0; i < keys.length; i++) {
                soapObject.addProperty(keys[i], values[i]);
                // Each pair is also logged at error level, and the try keeps a logging failure
                // from stopping the request being built.
                try {
                    LogUtils.e(keys[i] + ":" + values[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Element[] header = new Element[1];
            header[0] = new Element().createElement(Constant.NAMESPACE, "MySoapHeader");
            Element user = new Element().createElement(Constant.NAMESPACE, "UserName");
            user.addChild(Element.TEXT, Constant.SOAP_HEADER_NAME);
            header[0].addChild(Element.ELEMENT, user);
            Element pwd = new Element().createElement(Constant.NAMESPACE, "PassWord");
            pwd.addChild(Element.TEXT, Constant.SOAP_HEADER_PWD);
            header[0].addChild(Element.ELEMENT, pwd);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.headerOut = header;
            envelope.bodyOut = soapObject;
            LogUtils.i("" + envelope.bodyOut);
            envelope.dotNet = true;
            //设置输出数据
            envelope.setOutputSoapObject(soapObject);
            envelope.encodingStyle = "UTF-8";

            HttpTransportSE ht = new HttpTransportSE(Constant.SERVICEURL, Constant.TIME_OUT);
            if (Constant.isDebug && (null == Constant.SERVICE_NS || "".equals(Constant.SERVICE_NS))) {
                System.out.println("------>the url is not get yet.");
                LogUtils.i("------>the url is not get yet.");
            }

            try {
                // Blocking network call, subject to the same main-thread rule and timeout as in
                // getSoapResult.
                ht.call(SOAP_ACTION, envelope);
                if (envelope.getResponse() != null) {
                    detail = (SoapObject) envelope.getResponse();
                    LogUtils.i("detail:" + detail);
                    soapChilds = (SoapObject) detail.getProperty(0);
                    LogUtils.i("soapChilds:" + soapChilds);
                    //获取retCode的值
                    if (soapChilds.hasProperty("VALUE")) {
                        retCode = soapChilds.getProperty("VALUE").toString();
                        LogUtils.i("VALUE:" + retCode);
                    }
                    //获取ERRORMESSAGE的值
                    if (soapChilds.hasProperty("ERRORMESSAGE")) {
                        ERRORMESSAGE = soapChilds.getProperty("ERRORMESSAGE").toString();
                        LogUtils.i("ERRORMESSAGE:" + ERRORMESSAGE);
                    }
                    // 除去VALUE和ERRORMESSAGE两个节点
                    int count = soapChilds.getPropertyCount() - 2;
                    LogUtils.i("count:" + count);
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            // i + 2 skips the two leading status nodes. A child that is not a
                            // SoapObject makes this cast throw and ends parsing for every later
                            // entry.
                            SoapObject item = (SoapObject) soapChilds.getProperty(i + 2);
                            LogUtils.i("item" + item);
                            HashMap<String, String> map = new HashMap<>();
                            // 动态将所需属性加入item中
                            for (int j = 0; j < properties.length; j++) {
                                String proString = properties[j];//需要获取的属性名
                                if (item.hasProperty(proString)) {
                                    // Values are stored as strings whatever their SOAP type, and
                                    // only for the names the caller asked for.
                                    map.put(proString, item.getPropertyAsString(proString));
                                } else {
                                    LogUtils.i("该值不存在，请检查！" + proString);
                                }
                            }
                            // One map per entry, empty if the entry had none of the requested
                            // properties.
                            datas.add(map);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.i("联网获取数据出现异常");
                // retCode is cleared on any failure, while datas keeps the entries added before
                // it.
                retCode = null;
            }
            // Built even after a failure, so it wraps whatever entries were collected up to that
            // point.
            soapResult = new SoapResult(retCode, ERRORMESSAGE, datas);
            LogUtils.i("soapResult:" + soapResult.toString());
        }
        return soapResult;
    }

    /**
     * 调用接口，解析两层嵌套的条目
     */
    public static SoapResult getSoapResult_order_double(String methodName, String[] keys, String[] values, String[] properties) {
        LogUtils.i("联网开始");
        SoapObject detail;
        SoapObject soapChilds;
        SoapObject item;
        SoapObject item_child;
        SoapResult soapResult = null;
        String SOAP_ACTION = Constant.NAMESPACE + methodName;
        LogUtils.i(SOAP_ACTION);
        if (keys.length != values.length) {
            Log.e(Constant.DEBUG, "传入参数的属性和值不一致!");
        } else {
            retCode = null;
            ERRORMESSAGE = null;
            // A new list for each call, so a result returned earlier is left as it was.
            datas = new ArrayList<>();
            SoapObject soapObject = new SoapObject(Constant.NAMESPACE, methodName);

            for (int i = 0; i < keys.length; i++) {
                soapObject.addProperty(keys[i], values[i]);
            }
            Element[] header = new Element[1];
            header[0] = new Element().createElement(Constant.NAMESPACE, "MySoapHeader");
            Element user = new Element().createElement(Constant.NAMESPACE, "UserName");
            user.addChild(Element.TEXT, Constant.SOAP_HEADER_NAME);
            header[0].addChild(Element.ELEMENT, user);
            Element pwd = new Element().createElement(Constant.NAMESPACE, "PassWord");
            pwd.addChild(Element.TEXT, Constant.SOAP_HEADER_PWD);
            header[0].addChild(Element.ELEMENT, pwd);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.headerOut = header;
            envelope.bodyOut = soapObject;
            LogUtils.i("" + envelope.bodyOut);
            envelope.dotNet = true;
            //设置输出数据
            envelope.setOutputSoapObject(soapObject);
            envelope.encodingStyle = "UTF-8";
            HttpTransportSE ht = new HttpTransportSE(Constant.SERVICEURL, Constant.TIME_OUT);
            if (Constant.isDebug && (null == Constant.SERVICE_NS || "".equals(Constant.SERVICE_NS))) {
                System.out.println("------>the url is not get yet.");
                LogUtils.i("------>the url is not get yet.");
            }
            try {
                ht.call(SOAP_ACTION, envelope);
                if (envelope.getResponse() != null) {
                    detail = (SoapObject) envelope.getResponse();
                    LogUtils.i("detail:" + detail);
                    soapChilds = (SoapObject) detail.getProperty(0);
                    LogUtils.i("soapChilds:" + soapChilds);
                    if (soapChilds.hasProperty("VALUE")) {
                        retCode = soapChilds.getProperty("VALUE").toString();
                        LogUtils.i("VALUE:" + retCode);
                    }
                    if (soapChilds.hasProperty("ERRORMESSAGE")) {
                        ERRORMESSAGE = soapChilds.getProperty("ERRORMESSAGE").toString();
                        LogUtils.i("ERRORMESSAGE:" + ERRORMESSAGE);
                    }
                    // 除去VALUE和ERRORMESSAGE两个节点
                    int count = soapChilds.getPropertyCount() - 2;
                    LogUtils.i("count:" + count);
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            // Each entry from index 2 onward is a container, and its children are
                            // the records that become maps.
                            item = (SoapObject) soapChilds.getProperty(i + 2);
                            // An empty container adds nothing to the result.
                            int child_count = item.getPropertyCount();
                            if (child_count > 0) {
                                // Records from all containers are flattened into one list in
                                // document order. Containers with 2 and 3 children give 5 maps,
                                // and the list does not record which container each map came from.
                                for (int j = 0; j < child_count; j++) {
                                    item_child = (SoapObject) item.getProperty(j);
                                    LogUtils.i("item_child" + item_child);
                                    HashMap<String, String> map = new HashMap<>();
                                    // 动态将所需属性加入item中
                                    for (int k = 0; k < properties.length; k++) {
                                        String proString = properties[k];//需要获取的属性名
                                        if (item_child.hasProperty(proString)) {
                                            map.put(proString, item_child.getPropertyAsString(proString));
                                        } else {
                                            LogUtils.i("该值不存在，请检查！" + proString);
                                        }
                                    }
                                    // One map per record, holding only the requested properties
                                    // that the record has.
                                    datas.add(map);
                                }

                            }

                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.i("联网获取数据出现异常");
                retCode = null;
            }
            // After a failure the list holds the records parsed before the exception, and retCode
            // is null.
            soapResult = new SoapResult(retCode, ERRORMESSAGE, datas);
            LogUtils.i("soapResult:" + soapResult.toString());
        }
        return soapResult;
    }

    /**
     * 调用接口，解析 SUBJECT 及其 MEMBER
     */
    public static SubjectSoapResult getSoapResult_order_three(String methodName, String[] keys, String[] values) {
        SoapObject detail;
        SoapObject soapChilds;
        SoapObject soapObject_SUBJECTS;
        SoapObject soapObject_SUBJECT;
        SubjectSoapResult subjectSoapResult = null;
        String SOAP_ACTION = Constant.NAMESPACE + methodName;
        LogUtils.i(SOAP_ACTION);
        if (keys.length != values.length) {
            Log.e(Constant.DEBUG, "传入参数的属性和值不一致!");
        } else {
            retCode = null;
            ERRORMESSAGE = null;
            // A new list for each call, wrapped by this call's SubjectSoapResult.
            subjectArrayList = new ArrayList<>();
            SoapObject soapObject = new SoapObject(Constant.NAMESPACE, methodName);

            for (int i = 0; i < keys.length; i++) {
                soapObject.addProperty(keys[i], values[i]);
            }
            Element[] header = new Element[1];
            header[0] = new Element().createElement(Constant.NAMESPACE, "MySoapHeader");
            Element user = new Element().createElement(Constant.NAMESPACE, "UserName");
            user.addChild(Element.TEXT, Constant.SOAP_HEADER_NAME);
            header[0].addChild(Element.ELEMENT, user);
            Element pwd = new Element().createElement(Constant.NAMESPACE, "PassWord");
            pwd.addChild(Element.TEXT, Constant.SOAP_HEADER_PWD);
            header[0].addChild(Element.ELEMENT, pwd);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.headerOut = header;
            envelope.bodyOut = soapObject;
            LogUtils.i("" + envelope.bodyOut);
            envelope.dotNet = true;
            //设置输出数据
            envelope.setOutputSoapObject(soapObject);
            envelope.encodingStyle = "UTF-8";
            // Unlike the other parsing methods, this one has no debug check for SERVICE_NS before
            // the call.
            HttpTransportSE ht = new HttpTransportSE(Constant.SERVICEURL, Constant.TIME_OUT);

            try {
                ht.call(SOAP_ACTION, envelope);
                if (envelope.getResponse() != null) {
                    detail = (SoapObject) envelope.getResponse();
                    LogUtils.i("detail:" + detail);
                    soapChilds = (SoapObject) detail.getProperty(0);
                    LogUtils.i("soapChilds:" + soapChilds);
                    if (soapChilds.hasProperty("VALUE")) {
                        retCode = soapChilds.getProperty("VALUE").toString();
                        LogUtils.i("VALUE:" + retCode);
                    }
                    if (soapChilds.hasProperty("ERRORMESSAGE")) {
                        ERRORMESSAGE = soapChilds.getProperty("ERRORMESSAGE").toString();
                        LogUtils.i("ERRORMESSAGE:" + ERRORMESSAGE);
                    }
                    // 除去VALUE和ERRORMESSAGE两个节点
                    int count = soapChilds.getPropertyCount() - 2;
                    LogUtils.i("count:" + count);
                    if (count > 0) {
                        // Only the child at index 2 is read as the SUBJECTS container. Any
                        // children after it are not parsed.
                        soapObject_SUBJECTS = (SoapObject) soapChilds.getProperty(2);
                        LogUtils.i("SUBJECTS:" + soapObject_SUBJECTS);
                        // Each child of SUBJECTS is one SUBJECT. If there are none, the result has
                        // an empty list.
                        int count_SUBJECT = soapObject_SUBJECTS.getPropertyCount();
                        LogUtils.i("count_SUBJECT:" + count_SUBJECT);
                        if (count_SUBJECT > 0) {
                            for (int i = 0; i < count_SUBJECT; i++) {
                                // SUBJECT is an inner class, so an enclosing SubjectSoapResult is
                                // created here only so that a SUBJECT can be built.
                                SubjectSoapResult subjectSoapResult1 = new SubjectSoapResult();
                                //获取单个 SUBJECT
                                subject = subjectSoapResult1.new SUBJECT();
                                soapObject_SUBJECT = (SoapObject) soapObject_SUBJECTS.getProperty(i);
                                LogUtils.i("soapObject_SUBJECT" + soapObject_SUBJECT);
                                int child_count = soapObject_SUBJECT.getPropertyCount();
                                // A SUBJECT node with no children is still added to the list, with
                                // none of its fields set.
                                if (child_count > 0) {
                                    for (int j = 0; j < child_count; j++) {
                                        // Each field is read by name and set only when it is
                                        // present, so absent fields keep the SUBJECT's defaults.
                                        if (soapObject_SUBJECT.hasProperty("GUID")) {
                                            subject.setGUID(soapObject_SUBJECT.getPropertyAsString("GUID"));
                                        }
                                        if (soapObject_SUBJECT.hasProperty("NAME")) {
                                            subject.setNAME(soapObject_SUBJECT.getPropertyAsString("NAME"));
                                        }
                                        if (soapObject_SUBJECT.hasProperty("AVATARURL")) {
                                            subject.setAVATARURL(soapObject_SUBJECT.getPropertyAsString("AVATARURL"));
                                        }
                                        if (soapObject_SUBJECT.hasProperty("UNIQUEID")) {
                                            subject.setUNIQUEID(soapObject_SUBJECT.getPropertyAsString("UNIQUEID"));
                                        }
                                        if (soapObject_SUBJECT.hasProperty("LATESTSIGNTIME")) {
                                            subject.setLATESTSIGNTIME(soapObject_SUBJECT.getPropertyAsString("LATESTSIGNTIME"));
                                        }
                                        if (soapObject_SUBJECT.hasProperty("MEMBER")) {
                                            // MEMBER is looked up by name and cast to SoapObject;
                                            // a MEMBER of another type throws and ends the whole
                                            // parse.
                                            SoapObject soapObject_MEMBER = (SoapObject) soapObject_SUBJECT.getProperty("MEMBER");
                                            // Missing member fields default to the empty string,
                                            // unlike missing SUBJECT fields, which are not set at
                                            // all.
                                            String MEMBERGUID = "";
                                            String MEMBERNAME = "";
                                            String MEMBERUNIQUEID = "";
                                            String MEMBERAVATAR = "";
                                            if (soapObject_MEMBER.hasProperty("MEMBERGUID")) {
                                                MEMBERGUID = soapObject_MEMBER.getPropertyAsString("MEMBERGUID");
                                            }
                                            if (soapObject_MEMBER.hasProperty("MEMBERNAME")) {
                                                MEMBERNAME = soapObject_MEMBER.getPropertyAsString("MEMBERNAME");
                                            }
                                            if (soapObject_MEMBER.hasProperty("MEMBERUNIQUEID")) {
                                                MEMBERUNIQUEID = soapObject_MEMBER.getPropertyAsString("MEMBERUNIQUEID");
                                            }
                                            if (soapObject_MEMBER.hasProperty("MEMBERAVATAR")) {
                                                MEMBERAVATAR = soapObject_MEMBER.getPropertyAsString("MEMBERAVATAR");
                                            }
                                            // Member is an inner class of SUBJECT, so a separate
                                            // SubjectSoapResult and SUBJECT are created just to
                                            // construct it. requireNonNull on a newly created
                                            // object cannot fail.
                                            member = Objects.requireNonNull(new SubjectSoapResult()).new SUBJECT().new Member(MEMBERGUID, MEMBERNAME, MEMBERUNIQUEID, MEMBERAVATAR);
                                            subject.setMEMBER(member);
                                        }

                                    }
                                }
                                // Added after all of its fields are filled. The next iteration
                                // assigns a new SUBJECT, so entries already in the list are not
                                // changed.
                                subjectArrayList.add(subject);
                            }
                        }

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.i("联网获取数据出现异常");
                // Subjects already added stay in the list, and only retCode is cleared.
                retCode = null;
            }
            // Wraps the list even after a failure, so it may hold the subjects parsed before the
            // exception.
            subjectSoapResult = new SubjectSoapResult(retCode, ERRORMESSAGE, subjectArrayList);
            LogUtils.i("subjectSoapResult:" + subjectSoapResult);
        }
        return subjectSoapResult;
    }

    /**
     * 调用接口，返回中没有VALUE和ERRORMESSAGE，所有子节点都是条目
     */
    public static SoapResult getSoapResult_no_value(String methodName, String[] keys, String[] values, String[] properties) {
        LogUtils.i("联网开始");
        SoapObject detail;
        SoapObject soapChilds;
        SoapResult soapResult = null;
        String SOAP_ACTION = Constant.NAMESPACE + methodName;
        LogUtils.i(SOAP_ACTION);
        if (keys.length != values.length) {
            Log.e(Constant.DEBUG, "传入参数的属性和值不一致!");
        } else {
            // Unlike the other parsing methods, this one never reads or writes the static retCode,
            // ERRORMESSAGE or datas fields.
            SoapObject soapObject = new SoapObject(Constant.NAMESPACE, methodName);

            for (int i = 0; i < keys.length; i++) {
                soapObject.addProperty(keys[i], values[i]);
            }
            Element[] header = new Element[1];
            header[0] = new Element().createElement(Constant.NAMESPACE, "MySoapHeader");
            Element user = new Element().createElement(Constant.NAMESPACE, "UserName");
            user.addChild(Element.TEXT, Constant.SOAP_HEADER_NAME);
            header[0].addChild(Element.ELEMENT, user);
            Element pwd = new Element().createElement(Constant.NAMESPACE, "PassWord");
            pwd.addChild(Element.TEXT, Constant.SOAP_HEADER_PWD);
            header[0].addChild(Element.ELEMENT, pwd);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.headerOut = header;
            envelope.bodyOut = soapObject;
            LogUtils.i("" + envelope.bodyOut);
            envelope.dotNet = true;
            //设置输出数据
            envelope.setOutputSoapObject(soapObject);
            envelope.encodingStyle = "UTF-8";
            HttpTransportSE ht = new HttpTransportSE(Constant.SERVICEURL, Constant.TIME_OUT);
            if (Constant.isDebug && (null == Constant.SERVICE_NS || "".equals(Constant.SERVICE_NS))) {
                System.out.println("------>the url is not get yet.");
                LogUtils.i("------>the url is not get yet.");
            }
            // A local list created before the try, so a failure still returns an empty or partly
            // filled list instead of null.
            ArrayList<HashMap<String, String>> data = new ArrayList<>();
            try {
                ht.call(SOAP_ACTION, envelope);
                if (envelope.getResponse() != null) {
                    detail = (SoapObject) envelope.getResponse();
                    LogUtils.i("detail:" + detail);
                    soapChilds = (SoapObject) detail.getProperty(0);
                    LogUtils.i("soapChilds:" + soapChilds);
                    if (data != null) {
                        data.clear();
                    } else {
                        data = new ArrayList<>();
                    }
                    // Every child of the first response property counts as an entry with no status
                    // nodes subtracted: 3 children give 3 maps.
                    int count = soapChilds.getPropertyCount();
                    LogUtils.i("count:" + count);
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            SoapObject item = (SoapObject) soapChilds.getProperty(i);
                            LogUtils.i("item" + item);
                            HashMap<String, String> map = new HashMap<>();
                            // 动态将所需属性加入item中
                            for (int j = 0; j < properties.length; j++) {
                                String proString = properties[j];//需要获取的属性名
                                if (item.hasProperty(proString)) {
                                    // Only requested names are copied, and missing ones are logged
                                    // and left out of the map.
                                    map.put(proString, item.getPropertyAsString(proString));
                                } else {
                                    LogUtils.i("该值不存在，请检查！" + proString);
                                }
                            }
                            data.add(map);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are swallowed and nothing records them in the result.
                e.printStackTrace();
                LogUtils.i("联网获取数据出现异常");
            }
            // Code and message are always null here, so callers can tell failure only from an
            // empty or short list.
            soapResult = new SoapResult(null, null, data);
            LogUtils.i("soapResult:" + soapResult.toString());
        }
        return soapResult;
    }

    /**
     * 调用接口，第0和第3个参数按整数传入，返回响应的字符串
     */

    public static String UFPay(String methodName, String[] keys, String[] values) throws XmlPullParserException, IOException {
        // Stays null when the key and value lengths differ or the service returns no response.
        String jsonData_result = null;
        String SOAP_ACTION = Constant.NAMESPACE + methodName;
        LogUtils.i(SOAP_ACTION);
        if (keys.length != values.length) {
            Log.e(Constant.DEBUG, "传入参数的属性和值不一致!");
        } else {
            SoapObject soapObject = new SoapObject(Constant.NAMESPACE, methodName);
            for (int i = 0; i < keys.length; i++) {
                // Positions 0 and 3 are sent as integers and all others as strings, so callers
                // must order their keys to match. A non-numeric value at those positions throws
                // NumberFormatException before any request is sent. With fewer than four keys,
                // only position 0 is converted.
                if (i == 0 || i == 3) {
                    soapObject.addProperty(keys[i], Integer.parseInt(values[i]));
                    LogUtils.i(keys[i] + ":" + values[i]);

                } else {
                    soapObject.addProperty(keys[i], values[i]);
                    LogUtils.i(keys[i] + ":" + values[i]);
                }
            }
            Element[] header = new Element[1];
            header[0] = new Element().createElement(Constant.NAMESPACE, "MySoapHeader");
            Element user = new Element().createElement(Constant.NAMESPACE, "UserName");
            user.addChild(4, Constant.SOAP_HEADER_NAME);
            header[0].addChild(Element.ELEMENT, user);
            Element pwd = new Element().createElement(Constant.NAMESPACE, "PassWord");
            pwd.addChild(4, Constant.SOAP_HEADER_PWD);
            header[0].addChild(Element.ELEMENT, pwd);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.headerOut = header;
            envelope.bodyOut = soapObject;
            LogUtils.i("" + envelope.bodyOut);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            envelope.encodingStyle = "UTF-8";
            HttpTransportSE ht = new HttpTransportSE(Constant.SERVICEURL, Constant.TIME_OUT);
            // Unlike the parsing methods, transport and XML parse exceptions are not caught here
            // and pass to the caller.
            ht.call(SOAP_ACTION, envelope);
            if (envelope.getResponse() != null) {
                // The response is returned in its string form without being parsed into fields.
                jsonData_result = envelope.getResponse().toString();
            }
        }
        return jsonData_result;
    }
}
