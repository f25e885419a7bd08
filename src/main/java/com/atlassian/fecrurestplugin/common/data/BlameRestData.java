/*
 * Holds the blame of one file for serialization: the legend lists line ranges with the revision
 * each came from, and the two maps hold details per changeset and per author under string keys.
 * Both maps are LinkedHashMaps, so entries come out in the order they were added. The nested types
 * have a no-argument constructor for binding and a full constructor for building results.
 */
package com.atlassian.fecrurestplugin.common.data;

import com.atlassian.crucible.spi.data.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Blame of a file: its chunks (legend), the changesets they come from and those changesets' authors.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class BlameRestData {

    public String repository;
    public Map<String, UserData> authors = new LinkedHashMap<String, UserData>();
    public Map<String, ChangesetAnnotationRestData> changesets = new LinkedHashMap<String, ChangesetAnnotationRestData>();
    /**
     * Empty by default, so a blame with no chunks serializes as an empty legend rather than null.
     */
    public List<ChunkRestData> legend = new ArrayList<ChunkRestData>();

    public BlameRestData() {
    }

    public BlameRestData(String repository) {
        this.repository = repository;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ChangesetAnnotationRestData {
        public String displayRevision;
        public String author;
        public Date date;
        public String url;

        public ChangesetAnnotationRestData() {
        }

        public ChangesetAnnotationRestData(String displayRevision, String author, Date date, String url) {
            this.displayRevision = displayRevision;
            this.author = author;
            this.date = date;
            this.url = url;
        }
    }

    /** Lines startLine (from 1) to startLine + length - 1, from revision (null: none known). */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ChunkRestData {
        public int startLine;
        public int length;
        public String revision;

        public ChunkRestData() {
        }

        public ChunkRestData(int startLine, int length, String revision) {
            this.startLine = startLine;
            this.length = length;
            this.revision = revision;
        }
    }
}
