/*
 * Manages agent tags, which are arranged in named groups, and the links from agents to those tags,
 * through three repositories taken from ConversationContext. getTagTree reads every group and tag,
 * attaches group names and filters by keyword. replaceTagTree takes a full tree, reuses stored ids
 * it recognises, gives new UUIDs to the rest, and deletes groups, tags and links that the tree no
 * longer holds. syncAgentTags replaces one agent's links after checking that every tag exists. The
 * lookup methods rebuild tag beans per agent, carrying the group name and the link's own sort
 * order.
 */
package com.solberix.plugin.dora.agent.service.tag.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentTagBean;
import com.solberix.plugin.dora.agent.bean.AgentTagGroupBean;
import com.solberix.plugin.dora.agent.entity.tag.AgentTagEntity;
import com.solberix.plugin.dora.agent.entity.tag.AgentTagGroupEntity;
import com.solberix.plugin.dora.agent.entity.tag.AgentTagRefEntity;
import com.solberix.plugin.dora.agent.repository.AgentTagGroupRepo;
import com.solberix.plugin.dora.agent.repository.AgentTagRefRepo;
import com.solberix.plugin.dora.agent.repository.AgentTagRepo;
import com.solberix.plugin.dora.agent.service.dto.AgentTagDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentTagGroupDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentTagTreeDTO;
import com.solberix.plugin.dora.agent.service.tag.AgentTagErrorCode;
import com.solberix.plugin.dora.agent.service.tag.AgentTagException;
import com.solberix.plugin.dora.agent.service.tag.AgentTagService;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineAgentTagService implements AgentTagService {

    /**
     * Upper bound on a trimmed tag name, counted with String.length, so a name of 11 characters
     * fails with TAG_NAME_TOO_LONG; group names have no such bound.
     */
    private static final int MAX_TAG_NAME_LENGTH = 10;

    /**
     * The repositories are looked up once, from the field initialisers, so ConversationContext
     * must be able to supply them when this service is constructed.
     */
    private final AgentTagGroupRepo groupRepo = ConversationContext.getBean(AgentTagGroupRepo.class);
    private final AgentTagRepo tagRepo = ConversationContext.getBean(AgentTagRepo.class);
    private final AgentTagRefRepo tagRefRepo = ConversationContext.getBean(AgentTagRefRepo.class);

    @Override
    public AgentTagTreeDTO getTagTree(String keyword) {
        List<AgentTagGroupBean> groups = groupRepo.findAll().stream()
                .map(AgentTagGroupBean::fromEntity)
                .collect(Collectors.toList());

        List<AgentTagBean> tags = enrichGroupNames(tagRepo.findAll().stream()
                .map(AgentTagBean::fromEntity)
                .collect(Collectors.toList()), groups);

        // Collectors.groupingBy throws on a null key, so every stored tag needs a non-null group
        // id here.
        Map<String, List<AgentTagBean>> tagsByGroup = tags.stream()
                .collect(Collectors.groupingBy(AgentTagBean::getGroupId, LinkedHashMap::new, Collectors.toList()));

        String normalizedKeyword = StringUtils.trimToEmpty(keyword);
        List<AgentTagGroupDTO> result = new ArrayList<>();
        for (AgentTagGroupBean group : groups) {
            // Tags whose group id matches no stored group never appear in the tree.
            List<AgentTagBean> groupTags = tagsByGroup.getOrDefault(group.getId(), Collections.emptyList());
            // Matching is a case-sensitive substring test on the trimmed keyword. If the group
            // name matches, all of its tags are shown: keyword "Sal" on group "Sales" shows every
            // tag, while on group "Ops" only tags whose names contain "Sal" remain.
            boolean groupMatched = StringUtils.isBlank(normalizedKeyword) || contains(group.getName(), normalizedKeyword);
            List<AgentTagDTO> visibleTags = groupTags.stream()
                    .filter(tag -> groupMatched || contains(tag.getName(), normalizedKeyword))
                    .map(AgentTagDTO::fromBean)
                    .collect(Collectors.toList());
            // A group is dropped only when neither its own name nor any of its tags matches.
            if (!groupMatched && visibleTags.isEmpty()) {
                continue;
            }
            AgentTagGroupDTO dto = AgentTagGroupDTO.fromBean(group);
            dto.setTags(visibleTags);
            result.add(dto);
        }
        return new AgentTagTreeDTO(result);
    }

    @Override
    public void replaceTagTree(AgentTagTreeDTO tagTree, UserAuthority loginUser) {
        if (tagTree == null || tagTree.getGroups() == null) {
            throw new AgentTagException(AgentTagErrorCode.REQUEST_INVALID, "tag tree cannot be empty");
        }

        long now = System.currentTimeMillis();
        String operator = loginUser == null ? null : loginUser.getUserName();
        // Stored rows are keyed by id, and the first row wins on a duplicate id; these maps decide
        // whether an incoming id reuses a stored row or gets a new UUID.
        Map<String, AgentTagGroupBean> existingGroupMap = groupRepo.findAll().stream()
                .map(AgentTagGroupBean::fromEntity)
                .collect(Collectors.toMap(AgentTagGroupBean::getId, group -> group, (first, second) -> first));
        Map<String, AgentTagBean> existingTagMap = tagRepo.findAll().stream()
                .map(AgentTagBean::fromEntity)
                .collect(Collectors.toMap(AgentTagBean::getId, tag -> tag, (first, second) -> first));

        List<AgentTagGroupEntity> groupEntities = new ArrayList<>();
        List<AgentTagEntity> tagEntities = new ArrayList<>();
        Set<String> savedGroupIds = new LinkedHashSet<>();
        Set<String> savedTagIds = new LinkedHashSet<>();
        // Group names must be unique across the whole tree, while tag names are only checked for
        // uniqueness within their own group.
        Set<String> groupNames = new HashSet<>();

        // Sort order is the 0-based position in the request, so the client's list order becomes
        // the stored order.
        int groupSortOrder = 0;
        for (AgentTagGroupDTO groupDTO : tagTree.getGroups()) {
            if (groupDTO == null) {
                throw new AgentTagException(AgentTagErrorCode.REQUEST_INVALID, "tag group cannot be empty");
            }
            String groupName = requireName(groupDTO.getName(), "tag group name cannot be empty");
            if (!groupNames.add(groupName)) {
                throw new AgentTagException(AgentTagErrorCode.GROUP_DUPLICATE, "tag group name already exists");
            }

            // An id not found among the stored groups, including a missing one, produces a new
            // group with a fresh UUID and a new creation stamp. A matched group keeps its id and
            // creation fields.
            AgentTagGroupBean group = existingGroupMap.get(groupDTO.getId());
            if (group == null) {
                group = AgentTagGroupBean.builder()
                        .id(UUID.randomUUID().toString())
                        .createdBy(operator)
                        .createdAt(now)
                        .build();
            }
            group.setName(groupName);
            group.setSortOrder(groupSortOrder++);
            group.setUpdatedAt(now);
            groupEntities.add(group.toEntity());
            savedGroupIds.add(group.getId());

            Set<String> tagNames = new HashSet<>();
            int tagSortOrder = 0;
            List<AgentTagDTO> tags = groupDTO.getTags() == null ? Collections.emptyList() : groupDTO.getTags();
            for (AgentTagDTO tagDTO : tags) {
                if (tagDTO == null) {
                    throw new AgentTagException(AgentTagErrorCode.REQUEST_INVALID, "tag cannot be empty");
                }
                String tagName = requireTagName(tagDTO.getName());
                if (!tagNames.add(tagName)) {
                    throw new AgentTagException(AgentTagErrorCode.TAG_DUPLICATE, "tag name already exists");
                }

                // A stored tag id is reused even if the tag was in another group, so moving a tag
                // between groups keeps its id and, since it is not deleted, its agent links.
                AgentTagBean tag = existingTagMap.get(tagDTO.getId());
                if (tag == null) {
                    tag = AgentTagBean.builder()
                            .id(UUID.randomUUID().toString())
                            .createdBy(operator)
                            .createdAt(now)
                            .build();
                }
                tag.setGroupId(group.getId());
                tag.setGroupName(group.getName());
                tag.setName(tagName);
                tag.setSortOrder(tagSortOrder++);
                tag.setUpdatedAt(now);
                tagEntities.add(tag.toEntity());
                savedTagIds.add(tag.getId());
            }
        }

        // Anything stored but not saved by this request is deleted; for example, stored tags {a,
        // b, c} and a request holding a and c give deletedTagIds [b].
        List<String> deletedTagIds = existingTagMap.keySet().stream()
                .filter(id -> !savedTagIds.contains(id))
                .collect(Collectors.toList());
        List<String> deletedGroupIds = existingGroupMap.keySet().stream()
                .filter(id -> !savedGroupIds.contains(id))
                .collect(Collectors.toList());

        // Links to the deleted tags are removed first, then groups are written along with their
        // deletions, then tags.
        tagRefRepo.removeByTagIds(deletedTagIds);
        groupRepo.replaceAll(groupEntities, deletedGroupIds);
        tagRepo.replaceAll(tagEntities, deletedTagIds);
    }

    @Override
    public void syncAgentTags(String agentId, List<String> tagIds) {
        if (StringUtils.isBlank(agentId)) {
            throw new AgentTagException(AgentTagErrorCode.REQUEST_INVALID, "agentId cannot be empty");
        }
        List<String> normalizedTagIds = normalizeTagIds(tagIds);
        if (normalizedTagIds.isEmpty()) {
            tagRefRepo.replaceByAgentId(agentId, Collections.emptyList());
            return;
        }
        // A single unknown id fails the whole call with TAG_NOT_FOUND before any link is written.
        validateTagsExist(normalizedTagIds);

        long now = System.currentTimeMillis();
        List<AgentTagRefEntity> refs = new ArrayList<>();
        // Each link gets a new UUID and its position in the deduplicated list as sort order; for
        // example, [t2, t1, t2] stores t2 at 0 and t1 at 1.
        int sortOrder = 0;
        for (String tagId : normalizedTagIds) {
            AgentTagRefEntity entity = new AgentTagRefEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setAgentId(agentId);
            entity.setTagId(tagId);
            entity.setSortOrder(sortOrder++);
            entity.setCreatedAt(now);
            entity.setUpdatedAt(now);
            refs.add(entity);
        }
        tagRefRepo.replaceByAgentId(agentId, refs);
    }

    @Override
    public void removeAgentTags(String agentId) {
        if (StringUtils.isBlank(agentId)) {
            return;
        }
        tagRefRepo.removeByAgentId(agentId);
    }

    @Override
    public List<String> getAgentTagIds(String agentId) {
        if (StringUtils.isBlank(agentId)) {
            return new ArrayList<>();
        }
        // Ids come back in the order that findByAgentId returns. Blank tag ids are dropped, but
        // ids of tags that are no longer stored are not filtered out.
        return tagRefRepo.findByAgentId(agentId).stream()
                .map(AgentTagRefEntity::getTagId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }

    @Override
    public List<AgentTagBean> getAgentTagBeans(String agentId) {
        if (StringUtils.isBlank(agentId)) {
            return new ArrayList<>();
        }
        // Reuses the batch lookup with a single id; an agent with no resolvable tags gets a new
        // mutable list.
        Map<String, List<AgentTagBean>> tagsByAgentId = getAgentTagBeansByAgentIds(Collections.singletonList(agentId));
        return tagsByAgentId.getOrDefault(agentId, new ArrayList<>());
    }

    @Override
    public Map<String, List<AgentTagBean>> getAgentTagBeansByAgentIds(List<String> agentIds) {
        // normalizeTagIds is applied to agent ids here, only to drop blanks and duplicates.
        List<String> normalizedAgentIds = normalizeTagIds(agentIds);
        if (normalizedAgentIds.isEmpty()) {
            // Empty input yields an immutable empty map; otherwise the result is a mutable
            // LinkedHashMap.
            return Collections.emptyMap();
        }
        List<AgentTagRefEntity> refs = tagRefRepo.findByAgentIds(normalizedAgentIds);
        List<String> tagIds = refs.stream()
                .map(AgentTagRefEntity::getTagId)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
        if (tagIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // Links that point at tags missing from storage are skipped below, so an agent whose links
        // all point at missing tags is absent from the result.
        Map<String, AgentTagBean> tagMap = toEnrichedTagMap(tagRepo.findByIds(tagIds));
        Map<String, List<AgentTagBean>> result = new LinkedHashMap<>();
        for (AgentTagRefEntity ref : refs) {
            AgentTagBean tag = tagMap.get(ref.getTagId());
            if (tag == null) {
                continue;
            }
            // A new bean is built for each link, so the bean in tagMap is left untouched. Its sort
            // order is the link's position for that agent, not the tag's position in its group,
            // and creation and update fields are not copied.
            AgentTagBean copy = AgentTagBean.builder()
                    .id(tag.getId())
                    .groupId(tag.getGroupId())
                    .groupName(tag.getGroupName())
                    .name(tag.getName())
                    .sortOrder(ref.getSortOrder())
                    .build();
            // Agents appear in the order of their first link in refs; callers need getOrDefault
            // because agents with no matches are absent.
            result.computeIfAbsent(ref.getAgentId(), key -> new ArrayList<>()).add(copy);
        }
        return result;
    }

    /**
     * Trims the name and rejects a null, empty or whitespace-only one with REQUEST_INVALID. The
     * trimmed value is what the duplicate checks compare, so " A " and "A" collide.
     */
    private String requireName(String name, String message) {
        String normalizedName = StringUtils.trimToEmpty(name);
        if (StringUtils.isBlank(normalizedName)) {
            throw new AgentTagException(AgentTagErrorCode.REQUEST_INVALID, message);
        }
        return normalizedName;
    }

    /**
     * Length is checked after trimming, so surrounding spaces do not count toward the limit.
     */
    private String requireTagName(String name) {
        String normalizedName = requireName(name, "tag name cannot be empty");
        if (normalizedName.length() > MAX_TAG_NAME_LENGTH) {
            throw new AgentTagException(AgentTagErrorCode.TAG_NAME_TOO_LONG, "tag name is too long");
        }
        return normalizedName;
    }

    private void validateTagsExist(List<String> tagIds) {
        // Compares the requested ids with the ids that findByIds returns; the caller has already
        // removed blanks and duplicates.
        Set<String> existingIds = tagRepo.findByIds(tagIds).stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toSet());
        for (String tagId : tagIds) {
            if (!existingIds.contains(tagId)) {
                throw new AgentTagException(AgentTagErrorCode.TAG_NOT_FOUND, "tag not found");
            }
        }
    }

    private List<String> normalizeTagIds(List<String> ids) {
        // Keeps the first occurrence of each non-blank id in input order, so [a, "", b, a] becomes
        // [a, b]. Ids are not trimmed, so " a" and "a" stay distinct.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        return ids.stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new))
                .stream()
                .collect(Collectors.toList());
    }

    /**
     * Mutates the given beans in place and returns the same list; a tag whose group id has no
     * matching group gets a null group name.
     */
    private List<AgentTagBean> enrichGroupNames(List<AgentTagBean> tags, List<AgentTagGroupBean> groups) {
        Map<String, String> groupNameById = groups.stream()
                .collect(Collectors.toMap(AgentTagGroupBean::getId, AgentTagGroupBean::getName, (first, second) -> first));
        for (AgentTagBean tag : tags) {
            tag.setGroupName(groupNameById.get(tag.getGroupId()));
        }
        return tags;
    }

    /**
     * Loads all groups with findAll but keeps names only for groups these tags reference. The
     * result is keyed by tag id in entity order.
     */
    private Map<String, AgentTagBean> toEnrichedTagMap(List<AgentTagEntity> entities) {
        List<AgentTagBean> tags = entities.stream()
                .map(AgentTagBean::fromEntity)
                .collect(Collectors.toList());
        Set<String> groupIds = tags.stream()
                .map(AgentTagBean::getGroupId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(HashSet::new));
        Map<String, String> groupNameById = groupRepo.findAll().stream()
                .filter(group -> groupIds.contains(group.getId()))
                .map(AgentTagGroupBean::fromEntity)
                .collect(Collectors.toMap(AgentTagGroupBean::getId, AgentTagGroupBean::getName, (first, second) -> first));

        Map<String, AgentTagBean> result = new LinkedHashMap<>();
        for (AgentTagBean tag : tags) {
            tag.setGroupName(groupNameById.get(tag.getGroupId()));
            result.put(tag.getId(), tag);
        }
        return result;
    }

    /**
     * Null or blank values never match; getTagTree only reaches this with a non-blank keyword.
     */
    private boolean contains(String value, String keyword) {
        return StringUtils.isNotBlank(value) && value.contains(keyword);
    }
}
