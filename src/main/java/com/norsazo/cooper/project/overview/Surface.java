package com.norsazo.cooper.project.overview;

import com.norsazo.cooper.project.BaseModel;

/**
 * A surface of a project: its name, the painting system chosen for it and the answers (path)
 * that led there.
 */
public class Surface extends BaseModel {

    private String name;
    private String paintingSystemId;
    /**
     * The wizard's answers as built by SurfacePathSerializer, e.g. "Interior > Wall".
     */
    private String path;
    private Long projectId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPaintingSystemId() {
        return paintingSystemId;
    }

    public void setPaintingSystemId(String paintingSystemId) {
        this.paintingSystemId = paintingSystemId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }
}
