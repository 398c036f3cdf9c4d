/*
 * Stand-in for the controller (NFO), not the real one: JAXB with the project's own nf2sl classes,
 * so what it reads and writes matches the updater's XML by construction.
 */
package com.lanvovel.stubs.controller;

import com.lanvovel.nf2sl.data.dto.ModuleStateDto;
import com.lanvovel.nf2sl.data.dto.UpdaterLogDto;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.entity.UpdaterTask;
import com.lanvovel.nf2sl.web.entity.UpdaterTaskResponse;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.JAXBIntrospector;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

final class Xml {

    /** The config file, the replies (NfiRestMessage) and the bodies the updater posts. */
    private final JAXBContext context;
    /** The pushed task and its possible contents (the @XmlSeeAlso classes of UpdaterTask). */
    private final JAXBContext taskContext;
    private final List<Class<?>> taskContents;

    Xml() {
        try {
            context = JAXBContext.newInstance(ControllerConfig.class, NfiRestMessage.class, UpdaterTaskResponse.class,
                    UpdaterLogDto.class, ModuleStateDto.class, ListElement.class, DataSetOps.class);
            taskContext = JAXBContext.newInstance(UpdaterTask.class);
        } catch (JAXBException e) {
            throw new IllegalStateException("JAXB context failed: " + e, e);
        }
        taskContents = List.of(UpdaterTask.class.getAnnotation(XmlSeeAlso.class).value());
    }

    ControllerConfig readConfig(File file) throws JAXBException {
        return (ControllerConfig) JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal(file));
    }

    /** A posted body (Updater, UpdaterTaskResponse, ...), or its JAXB error. */
    Object read(byte[] xml) throws JAXBException {
        return JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal(new ByteArrayInputStream(xml)));
    }

    /** With the XML declaration, as the controller answers. */
    byte[] write(Object o) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            context.createMarshaller().marshal(o, out);
            return out.toByteArray();
        } catch (JAXBException e) {
            throw new IllegalStateException("Marshalling failed: " + e, e);
        }
    }

    /**
     * One task content (e.g. {@code <agent>}, {@code <action>}) read with the context of
     * UpdaterTask; anything UpdaterTask cannot carry is refused.
     */
    Object readTaskContent(String xml) {
        Object content;
        try {
            content = JAXBIntrospector.getValue(taskContext.createUnmarshaller().unmarshal(new StringReader(xml)));
        } catch (JAXBException e) {
            Throwable cause = e.getLinkedException() != null ? e.getLinkedException() : e;
            throw new IllegalArgumentException("Not a task content: " + cause.getMessage());
        }
        if (content == null || !taskContents.contains(content.getClass())) {
            throw new IllegalArgumentException("Not a task content: "
                    + (content == null ? "nothing" : content.getClass().getSimpleName()));
        }
        return content;
    }

    /** The websocket text: starts with "<?xml" and ends with "</task>", as the updater expects. */
    String writeTask(long taskId, Object content) {
        try {
            StringWriter out = new StringWriter();
            Marshaller m = taskContext.createMarshaller();
            m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            m.marshal(new UpdaterTask<>(taskId, content), out);
            return out.toString().trim();
        } catch (JAXBException e) {
            throw new IllegalArgumentException("Task marshalling failed: " + e, e);
        }
    }

    /** One line for stdout. */
    static String compact(String xml) {
        return xml.replaceAll(">\\s+<", "><").replaceAll("\\s*\\R\\s*", " ").trim();
    }
}
