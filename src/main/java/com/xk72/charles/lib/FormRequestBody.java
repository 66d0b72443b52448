/*
 * Builds a form-urlencoded request body from the inherited name/value list. Pairs are written as
 * name=value and joined by '&'. Only values are percent-encoded, in the inherited charset, with
 * spaces as %20.
 */
package com.xk72.charles.lib;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class FormRequestBody extends AbstractFormBodyBuilder<AbstractFormBodyBuilder.NameValue> {
	
	
	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the PrintStream flushes it into the byte buffer before toByteArray reads it.
		try(PrintStream ps = new PrintStream(out)){
			boolean first=true;
			for(AbstractFormBodyBuilder.NameValue nv : this.values){
				if(!first){
					ps.print('&');
				}else{
					first = false;
				}
				ps.print(nv.getName());
				ps.print('=');
				// A null value still writes "name=" with nothing after it.
				if(nv.getValue() != null){
					ps.print(PathUtils.encode(nv.getValue().toString(), this.charset));
				}
			}
		}
		
		return out.toByteArray();
	}

	@Override
	public AbstractFormBodyBuilder.NameValue createNameValue(String name, Object value) {
		return new AbstractFormBodyBuilder.NameValue(name,value);
	}
	
	@Override
	public String getMimeType() {
		return "application/x-www-form-urlencoded; charset=" + this.charset;
	}
}
