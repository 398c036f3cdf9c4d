/*
 * Static factories for template fields and for two fixed watch-list descriptions, one for switch
 * properties and one for port group properties. Each createX method builds a
 * TmplFieldDefinitionDto from a numeric field id and an enterprise id, then adds a typed value
 * descriptor and wraps it in a TemplateField with a length. The enterprise id is 0 for every field
 * except the password. Each watch list pairs a field list with an option list of the same size and
 * order, and is returned disabled.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WLFieldOptionStatus;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;

import java.util.Arrays;

public class WLUtils {

    /**
     * The enterprise id given to the password field, the only field here that is not 0.
     */
    protected static final int NFL_ENTERPRISE_ID = 39001;

    /**
     * Maximum lengths passed as the TemplateField size for server address, user name and password
     * fields.
     */
    private static final int SVR_NAME_LENGTH = 512;
    private static final int USR_NAME_LENGTH = 256;
    private static final int PWD_LENGTH = 256;

    public static TemplateField createSvrAddress() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(82, 0);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, SVR_NAME_LENGTH);
    }

    public static TemplateField createUserName() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(371, 0);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, USR_NAME_LENGTH);
    }

    /**
     * The only field with a password type and a non-zero enterprise id.
     */
    public static TemplateField createPassword() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(999, NFL_ENTERPRISE_ID);
        fldDef.setType(new TmplPasswordFieldTypeDto("password"));
        return new TemplateField(fldDef, PWD_LENGTH);
    }

    /**
     * The caller picks the length; every field made here shares the same field id, so several can
     * sit in one template and differ only by position and size.
     */
    public static TemplateField createStringField(int length) {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(94, 0);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, length);
    }

    /**
     * Number range 0 to 1 stored in a length of 1.
     */
    public static TemplateField createBitField() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(61, 0);
        fldDef.setType(new TmplNumberFieldTypeDto("bit", 0L, 1L));
        return new TemplateField(fldDef, 1);
    }

    /**
     * Range 0 to 65535, the full unsigned 16-bit span, stored in a length of 2.
     */
    public static TemplateField createPortField() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(11, 0);
        fldDef.setType(new TmplNumberFieldTypeDto("uint16", 0L, 65535L));
        return new TemplateField(fldDef, 2);
    }

    /**
     * Range 0 to 4294967295 (2^32 - 1), the full unsigned 32-bit span, stored in a length of 4.
     */
    public static TemplateField createSamplingField() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(34, 0);
        fldDef.setType(new TmplNumberFieldTypeDto("uint32", 0L, 4294967295L));
        return new TemplateField(fldDef, 4);
    }

    /**
     * Ten fields in order: server address, four 64- or 256-length strings, another 64-length
     * string, port, sampling, bit and a 32-length string. Each option label at the same position
     * names its field; for example, the seventh field is the port field, beside "Collector Port (0
     * - undefined)".
     */
    public static WatchListDto getVdsWatchList() {
        TemplateDto vdsTmpl = new IpfixTemplateDto();
        vdsTmpl.setFields(Arrays.asList(createSvrAddress(),
                createStringField(64),
                createStringField(64),
                createStringField(USR_NAME_LENGTH),
                createStringField(64),
                createStringField(64),
                createPortField(),
                createSamplingField(),
                createBitField(),
                createStringField(32)
                ));
        // The first four labels are DISABLED, the five value columns are ENABLED, and Version is
        // HIDDEN. Adding or removing a field needs a matching label at the same index.
        WatchListTemplate vdsWlTmpl = new WatchListTemplate(vdsTmpl, Arrays.asList(
                new WLFieldOption("vCenter", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("vCenter UUID", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("VDS ID", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("VDS Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("VDS IP", WLFieldOptionStatus.ENABLED),
                new WLFieldOption("Collector IP", WLFieldOptionStatus.ENABLED),
                new WLFieldOption("Collector Port (0 - undefined)", WLFieldOptionStatus.ENABLED),
                new WLFieldOption("Sampling Rate", WLFieldOptionStatus.ENABLED),
                new WLFieldOption("Internal flows only enabled (1), disabled (0)", WLFieldOptionStatus.ENABLED),
                new WLFieldOption("Version", WLFieldOptionStatus.HIDDEN)));
        // Built with fixed id 2 and then disabled, so a fresh list is inactive until a caller
        // enables it.
        WatchListDto vdsWL = new WatchListDto(2, "VDS Properties", vdsWlTmpl);
        vdsWL.setEnabled(false);
        return vdsWL;
    }

    /**
     * Six fields, with labels in the same order: server address, three strings, an IPFIX bit field
     * and a 32-length Version string.
     */
    public static WatchListDto getPortgroupWatchList() {
        TemplateDto pgTmpl = new IpfixTemplateDto();
        pgTmpl.setFields(Arrays.asList(createSvrAddress(),
                createStringField(64),
                createStringField(64),
                createStringField(USR_NAME_LENGTH),
                createBitField(),
                createStringField(32)
                ));
        WatchListTemplate pgWlTmpl = new WatchListTemplate(pgTmpl, Arrays.asList(
                new WLFieldOption("vCenter", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("vCenter UUID", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Portgroup ID", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("Portgroup Name", WLFieldOptionStatus.DISABLED),
                new WLFieldOption("IPFIX enabled (1), disabled (0)", WLFieldOptionStatus.ENABLED),
                new WLFieldOption("Version", WLFieldOptionStatus.HIDDEN)
                ));
        // Fixed id 3 sets it apart from the switch list; it is also returned disabled.
        WatchListDto pgWL = new WatchListDto(3, "VDS Portgroups Properties", pgWlTmpl);
        pgWL.setEnabled(false);
        return pgWL;
    }

}
