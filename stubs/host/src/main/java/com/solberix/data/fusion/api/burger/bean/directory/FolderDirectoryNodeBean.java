package com.solberix.data.fusion.api.burger.bean.directory;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's FolderDirectoryNodeBean, a directory node that holds children, with only the members the plug-in calls.
 */
public class FolderDirectoryNodeBean extends DirectoryNodeBean {

    private List<DirectoryNodeBean> children = new ArrayList<>();

    public List<DirectoryNodeBean> getChildren() {
        return children;
    }

    public void setChildren(List<DirectoryNodeBean> children) {
        this.children = children == null ? new ArrayList<>() : children;
    }
}
