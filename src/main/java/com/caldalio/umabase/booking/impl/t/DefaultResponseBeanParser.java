/*
 * Turns a JSON response, given either as a stream or as a string, into an instance of the class
 * passed to the constructor, handing both forms to JSONUtils.readBean.
 */
package com.caldalio.umabase.booking.impl.t;

import com.caldalio.umabase.util.JSONUtils;

import java.io.InputStream;

public class DefaultResponseBeanParser implements ITResponseBeanParser{
	private Class clazz;
	
	
	
		public DefaultResponseBeanParser(Class pClazz) {
		this.clazz = pClazz;
	}



		@Override
		public Object parseObject(InputStream pInputStream) throws Throwable {
			return JSONUtils.readBean(pInputStream, clazz);
		}
		
		@Override
		public Object parseObject(String pJson) throws Throwable {
			return JSONUtils.readBean(pJson, clazz);
		}
		
	}
