package com.solberix.burger.api.response.configuration.folder;

import com.solberix.burger.api.response.configuration.model.dimension.DimensionCollectionResponseBean;
import com.solberix.burger.api.response.configuration.model.index.IndexCollectionResponseBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's SimpleFolderBean, with only the members the plug-in calls.
 */
public class SimpleFolderBean {
    private String id;
    private List<SimpleFolderBean> folders;
    private IndexCollectionResponseBean indexes;
    private DimensionCollectionResponseBean dimensions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String name;
    private boolean creatorAuth;
    private boolean editable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCreatorAuth() {
        return creatorAuth;
    }

    public void setCreatorAuth(boolean creatorAuth) {
        this.creatorAuth = creatorAuth;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public List<SimpleFolderBean> getFolders() {
        return folders;
    }

    public void setFolders(List<SimpleFolderBean> folders) {
        this.folders = folders;
    }

    public IndexCollectionResponseBean getIndexes() {
        return indexes;
    }

    public void setIndexes(IndexCollectionResponseBean indexes) {
        this.indexes = indexes;
    }

    public DimensionCollectionResponseBean getDimensions() {
        return dimensions;
    }

    public void setDimensions(DimensionCollectionResponseBean dimensions) {
        this.dimensions = dimensions;
    }
}
