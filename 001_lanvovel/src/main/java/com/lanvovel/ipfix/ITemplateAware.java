/*
 * Ties a template ID and record to the byte size of one data record.
 */
package com.lanvovel.ipfix;

import com.lanvovel.ipfix.packet.TemplateRecord;

public interface ITemplateAware<E extends TemplateRecord> {
	int getTemplateId();
	E getTemplateRecord();
	int getRecordSize();
}
