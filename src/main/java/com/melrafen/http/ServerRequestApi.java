/*
 * Builds and sends SOAP 1.1 calls to the web service at Constant.SERVICEURL. Both methods turn the
 * paired keys and values into properties of a request named after the method. They attach a
 * MySoapHeader header carrying UserName and PassWord text taken from Constant, and post it with
 * the namespace plus the method name as the SOAP action. doSoapRequest returns the response as a
 * SoapObject and doSoapRequestToJson returns its string form; each returns null when the arrays
 * differ in length, when the call throws, or when there is no response.
 */
package com.melrafen.http;

import com.melrafen.utils.Constant;

import org.apache.http.protocol.HTTP;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class ServerRequestApi {
	
	public static SoapObject doSoapRequest(String methodName,String[] keys,String[] values){
		
		//设置WebService方去的命名空间和方法名
		String namespace=Constant.NAMESPACE;//WebServices的命名空间
		// No separator is inserted, so any slash between namespace and method must already end
		// Constant.NAMESPACE; for example "ns/" plus "Login" gives "ns/Login".
		String soapAction=namespace+methodName;//调用服务器方法

		SoapObject soapOut=null;
		SoapObject soapIn=null;
		// The check below returns null whenever the lengths differ, so by the loop this equals
		// both lengths; null arrays throw here before any request is built.
		int length=keys.length>values.length?values.length:keys.length;
		if(keys.length!=values.length) return null;
		//创建SoapObject对象
		soapOut=new SoapObject(namespace, methodName);
		
		for (int i = 0; i < length; i++) {
			//设置调用WebServices接口需要传入的参数
			soapOut.addProperty(keys[i], values[i]);
		}
		
		//UserName PassWord 为验证用户头信息
		Element[] adder = new Element[1];
		// The header is one MySoapHeader element whose two child elements, UserName and PassWord,
		// hold the credential text as text nodes, all in the service namespace.
		adder[0] = new Element().createElement(Constant.NAMESPACE, "MySoapHeader");

        Element e = new Element().createElement(Constant.NAMESPACE, "UserName");
        e.addChild(Node.TEXT, Constant.SOAP_HEADER_NAME);
        adder[0].addChild(Node.ELEMENT, e);

        Element e1 = new Element().createElement(Constant.NAMESPACE, "PassWord");
        e1.addChild(Node.TEXT, Constant.SOAP_HEADER_PWD);
        adder[0].addChild(Node.ELEMENT, e1);
		
		SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
		//set User Name Authentication
		envelope.headerOut = adder;
		envelope.bodyOut = soapOut;
		
		 /** 将SOAP_OUT对象设定为 SOAP 信息的内容 */
        envelope.dotNet = true;
		// This sets bodyOut to the same soapOut already assigned above, so the two lines agree.
		envelope.setOutputSoapObject(soapOut);
		envelope.encodingStyle = HTTP.UTF_8;
		
		HttpTransportSE ht=new HttpTransportSE(Constant.SERVICEURL);
				
		try {
			ht.call(soapAction, envelope);
			if(envelope.getResponse()!=null){
				// The cast expects a complex reply; a primitive reply raises ClassCastException,
				// which the catch below turns into a null result.
				soapIn=(SoapObject) envelope.getResponse();
			}
			
		} catch (Exception e2) {
			// Network, fault and cast errors are only printed, so callers get null and cannot tell
			// them apart from an empty response.
			e2.printStackTrace();
		}
		return soapIn;
	}
	
	/**
	 * Builds and sends exactly the same request as doSoapRequest; only the handling of the reply
	 * differs.
	 */
	public static String doSoapRequestToJson(String methodName,String[] keys,String[] values){
		
		//设置WebService方去的命名空间和方法名
		String namespace=Constant.NAMESPACE;//WebServices的命名空间
		String soapAction=namespace+methodName;//调用服务器方法

		String result=null;
		
		SoapObject soapOut=null;
		int length=keys.length>values.length?values.length:keys.length;
		if(keys.length!=values.length) return null;
		//创建SoapObject对象
		soapOut=new SoapObject(namespace, methodName);
		
		for (int i = 0; i < length; i++) {
			//设置调用WebServices接口需要传入的参数
			soapOut.addProperty(keys[i], values[i]);
		}
		
		//UserName PassWord 为验证用户头信息
		Element[] adder = new Element[1];
		adder[0] = new Element().createElement(Constant.NAMESPACE, "MySoapHeader");

        Element e = new Element().createElement(Constant.NAMESPACE, "UserName");
        e.addChild(Node.TEXT, Constant.SOAP_HEADER_NAME);
        adder[0].addChild(Node.ELEMENT, e);

        Element e1 = new Element().createElement(Constant.NAMESPACE, "PassWord");
        e1.addChild(Node.TEXT, Constant.SOAP_HEADER_PWD);
        adder[0].addChild(Node.ELEMENT, e1);
		
		SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
		//set User Name Authentication
		envelope.headerOut = adder;
		envelope.bodyOut = soapOut;
		
		 /** 将SOAP_OUT对象设定为 SOAP 信息的内容 */
        envelope.dotNet = true;
		envelope.setOutputSoapObject(soapOut);
		envelope.encodingStyle = HTTP.UTF_8;
		
		HttpTransportSE ht=new HttpTransportSE(Constant.SERVICEURL);
				
		try {
			ht.call(soapAction, envelope);
			if(envelope.getResponse()!=null){
				// The reply is returned through toString(), so a service that answers with a
				// single string, such as JSON text, comes back as that text.
				result=envelope.getResponse().toString();
			}
			
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return result;
	}
}
