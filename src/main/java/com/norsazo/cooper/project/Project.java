/*
 * Project row data plus its surfaces, with ids, dates and deletion state inherited from BaseModel.
 * The surface list is never null: it starts empty, and setSurfaces swaps null for a new empty
 * list. As a result, addSurface and hasSurfaces need no null check.
 */
package com.norsazo.cooper.project;

import com.norsazo.cooper.project.overview.Surface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A decorating project: its details and the surfaces that go into its specification.
 */
public class Project extends BaseModel {

    private String title;
    private String code;
    private String creatorName;
    private String description;
    private Date startDate;
    private List<Surface> surfaces = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Returns the project's own list rather than a copy, so changes made through it change the
     * project.
     */
    public List<Surface> getSurfaces() {
        return surfaces;
    }

    public void setSurfaces(List<Surface> surfaces) {
        // A non-null list is kept as given, so later changes the caller makes to it show up in the
        // project.
        this.surfaces = surfaces == null ? new ArrayList<Surface>() : surfaces;
    }

    public void addSurface(Surface surface) {
        surfaces.add(surface);
    }

    public boolean hasSurfaces() {
        return !surfaces.isEmpty();
    }
}
