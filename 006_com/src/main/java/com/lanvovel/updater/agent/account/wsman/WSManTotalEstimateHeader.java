/*
 * Adds an empty WS-Management RequestTotalItemsCountEstimate element to the SOAP header list of
 * each message this CXF interceptor handles. A new DOM document from the supplied builder holds
 * the element. The interceptor runs in the POST_LOGICAL phase.
 */
package com.lanvovel.updater.agent.account.wsman;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.headers.Header;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.metricshub.winrm.service.client.WSManHeaderInterceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSManTotalEstimateHeader extends AbstractSoapInterceptor {
	private final DocumentBuilder documentBuilder;

	public WSManTotalEstimateHeader(DocumentBuilder documentBuilder) {
		super(Phase.POST_LOGICAL);
		// Within POST_LOGICAL, this makes the interceptor run only after WSManHeaderInterceptor
		// has handled the message.
		addAfter(WSManHeaderInterceptor.class.getName());
		this.documentBuilder = documentBuilder;
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		List<Header> headers = message.getHeaders();
		Document doc = documentBuilder.newDocument();
		Element elm = doc.createElementNS("http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd",
			"RequestTotalItemsCountEstimate");
		headers.add(new Header(new QName("http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd", "RequestTotalItemsCountEstimate"), elm));
		// Puts the list back under HEADER_LIST so that the message carries the added header.
		message.put(Header.HEADER_LIST, headers);
	}
}
