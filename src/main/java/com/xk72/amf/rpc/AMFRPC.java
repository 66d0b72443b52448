package com.xk72.amf.rpc;

import com.xk72.amf.AMF3Value;
import com.xk72.amf.AMFBodyPart;
import com.xk72.amf.AMFDecodeContext;
import com.xk72.amf.AMFDeserializer;
import com.xk72.amf.AMFExternalizedObject;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.AMFMixedArray;
import com.xk72.amf.AMFTypedObject;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pairs the calls in an AMF request with the results in its response. A body answers the request
 * body whose response URI its target starts with, e.g. "/1/onResult" answers "/1". Flex remoting
 * calls, which are sent to the target "null" as a RemotingMessage, are named after the
 * destination and operation.
 */
public class AMFRPC {
	private static final String REMOTING_MESSAGE = "flex.messaging.messages.RemotingMessage";
	private static final String ACKNOWLEDGE_MESSAGE = "flex.messaging.messages.AcknowledgeMessage";

	public static class AMFMethodList extends ArrayList<AMFMethodCall> {
	}

	public static AMFMessage parseRequest(byte[] bytes, AMFDecodeContext context) throws IOException {
		return new AMFDeserializer(context).deserialize(new ByteArrayInputStream(bytes));
	}

	/**
	 * @throws EOFException if the response is not complete
	 */
	public static AMFMessage parseResponse(byte[] bytes, AMFMessage request, AMFDecodeContext context) throws IOException {
		return new AMFDeserializer(context).deserialize(new ByteArrayInputStream(bytes));
	}

	public static AMFMethodList createMethodList(Transaction transaction, AMFMessage request, AMFMessage response) {
		AMFMethodList methods = new AMFMethodList();
		for (AMFBodyPart body : request.getBodies()) {
			String methodName = body.getTarget();
			Object parameters = body.getData();

			// Request data may arrive wrapped in an AMF3 value, so it is unwrapped before the
			// message test.
			Object content = unwrap(parameters);
			// Only a list holding exactly one RemotingMessage is renamed. Any other body keeps its
			// target as its name and its data as its parameters.
			if (content instanceof List && ((List<?>) content).size() == 1 && isMessage(unwrap(((List<?>) content).get(0)), REMOTING_MESSAGE)) {
				AMFTypedObject remotingMessage = (AMFTypedObject) unwrap(((List<?>) content).get(0));
				Object source = remotingMessage.get("source");
				// A missing or empty source falls back to the destination. For example,
				// destination "svc" with operation "get" gives "svc.get".
				Object service = source != null && !"".equals(source) ? source : remotingMessage.get("destination");
				methodName = service + "." + remotingMessage.get("operation");
				parameters = remotingMessage.get("body");
			}

			Object result = null;
			// With no response, or a body with no response URI, the result stays null.
			if (response != null && body.getResponse() != null) {
				for (AMFBodyPart responseBody : response.getBodies()) {
					// The trailing slash keeps "/1" from matching "/10/onResult". The first
					// matching body wins.
					if (responseBody.getTarget() != null && responseBody.getTarget().startsWith(body.getResponse() + "/")) {
						result = resultOf(responseBody.getData());
						break;
					}
				}
			}

			methods.add(new AMFMethodCall(methodName, parameters, result));
		}
		return methods;
	}

	private static Object unwrap(Object value) {
		// Removes one layer of AMF3 wrapping and passes anything else through unchanged.
		return value instanceof AMF3Value ? ((AMF3Value) value).getContent() : value;
	}

	private static boolean isMessage(Object value, String className) {
		// False for anything that is not a typed object, which guards the casts the callers make
		// after it.
		return value instanceof AMFTypedObject && className.equals(((AMFTypedObject) value).getName());
	}

	/**
	 * An acknowledge message stands for the body it carries.
	 */
	private static Object resultOf(Object data) {
		Object content = unwrap(data);
		// An externalized message with flags set must hold a mixed array, and its "body" member is
		// the result.
		if (content instanceof AMFExternalizedObject && ((AMFExternalizedObject) content).getFlags() != null) {
			return ((AMFMixedArray) ((AMFExternalizedObject) content).getData()).get("body");
		} else if (isMessage(content, ACKNOWLEDGE_MESSAGE)) {
			return ((AMFTypedObject) content).get("body");
		}
		// Any other data is returned as it was sent, still wrapped.
		return data;
	}
}
