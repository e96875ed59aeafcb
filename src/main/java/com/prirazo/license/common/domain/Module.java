package com.prirazo.license.common.domain;

import com.prirazo.license.common.utils.DocUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class Module implements Serializable {

    private static final long serialVersionUID = -8146132768437121834L;
    private String name;
    private String displayName;
    private Boolean enabled = false;
    private List<String> include = new ArrayList<String>();
    private List<String> exclude = new ArrayList<String>();
    private String includeStr;
    private String excludeStr;
    private Integer numberOfEntities = 0;

    public Module() {
        // do nothing;
    }

    public void parse(Node node) {
        name = DocUtil.getNodeValue(node, "name");
        displayName = DocUtil.getNodeValue(node, "displayName");
        enabled = Boolean.parseBoolean(DocUtil.getNodeValue(node, "enabled"));
        numberOfEntities = Integer.parseInt(DocUtil.getNodeValue(node, "numberOfEntities"));
        setInclude(DocUtil.getNodeValue(node, "include"));
        setExclude(DocUtil.getNodeValue(node, "exclude"));
    }

    /**
     * 检测type或parent是否存在于排除或者包含中<br/>
     * 
     * 判断优先级：
     * <ol>
     * <li>检测是否存在排除列表，存在时返回false
     * <li>检测看是否存在包含列表，存在时返回true
     * <li>当排除列表和包含列表都不存在时，返回null，表示无效状态
     * </ol>
     * 
     * @param type
     *            要检测的type
     * @param parent
     *            要检测的parent
     * @return 包含true，排除false，都不存在null
     */
    public Boolean contains(String type, String parent) {
        if (exclude.contains(type) || exclude.contains(parent)) {
            return false;
        } else if (include.contains(type) || include.contains(parent)) {
            return true;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getNumberOfEntities() {
        if (numberOfEntities == -1)
            return Integer.MAX_VALUE;
        return numberOfEntities;
    }

    public void setNumberOfEntities(Integer numberOfEntities) {
        this.numberOfEntities = numberOfEntities;
    }

    public List<String> getInclude() {
        return include;
    }

    public void setInclude(String s) {
        if (s == null || s.trim().length() == 0) {
            return;
        }
        StringTokenizer token = new StringTokenizer(s, ",");
        while (token.hasMoreTokens()) {
            include.add(token.nextToken().trim());
        }
    }

    public void setInclude(List<String> include) {
        this.include = include;
    }

    public List<String> getExclude() {
        return exclude;
    }

    public void setExclude(String s) {
        if (s == null || s.trim().length() == 0) {
            return;
        }
        StringTokenizer token = new StringTokenizer(s, ",");
        while (token.hasMoreTokens()) {
            exclude.add(token.nextToken().trim());
        }
    }

    public void setExclude(List<String> exclude) {
        this.exclude = exclude;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIncludeStr() {
        if (includeStr == null) {
            includeStr = include.toString().replaceAll("\\[", "").replaceAll("\\]", "");
        }
        return includeStr;
    }

    public void setIncludeStr(String includeStr) {
        this.includeStr = includeStr;
    }

    public String getExcludeStr() {
        if (excludeStr == null) {
            excludeStr = exclude.toString().replaceAll("\\[", "").replaceAll("\\]", "");
        }
        return excludeStr;
    }

    public void setExcludeStr(String excludeStr) {
        this.excludeStr = excludeStr;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Module [name=").append(name).append(", displayName=").append(displayName).append(", enabled=")
                .append(enabled).append(", include=").append(include).append(", exclude=").append(exclude)
                .append(", includeStr=").append(includeStr).append(", excludeStr=").append(excludeStr)
                .append(", numberOfEntities=").append(numberOfEntities).append("]");
        return builder.toString();
    }

}
