package com.solberix.plugin.dora.agent.service.skill.fr;

import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.core.skill.AbstractSkill;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;

import java.util.Locale;

/**
 * FineReport 报表查询 Skill。
 * <p>
 * 仅提供 Skill 元数据。
 * </p>
 */
public class FineFRSkill extends AbstractSkill {

    private final SkillBean skillBean;

    /**
     * 构造 FineFRSkill 实例。
     *
     * @param skillBean Skill 配置 Bean
     */
    public FineFRSkill(SkillBean skillBean) {
        this.skillBean = skillBean;
    }

    /**
     * 获取 Skill ID。
     *
     * @return Skill ID
     */
    @Override
    public String getId() {
        return skillBean.getId();
    }

    /**
     * 获取 Skill 名称。
     *
     * @return Skill 名称
     */
    @Override
    public String getName() {
        return skillBean.getName() != null ? skillBean.getName() :
                DoraI18nUtils.getText(Locale.CHINA, "Fine-Plugin-ChatBI_Dora_Fine_Report_Skill_Name");
    }

    /**
     * 获取 Skill 描述（含 FR 连接信息）。
     *
     * @return Skill 描述
     */
    @Override
    public String getDescription() {
        return "查询和分析 FineReport 系统中的报表资源（报表.cpt/表单.frm/大屏.fvs）。"
                + FineFRSkillHelper.connectionDescription(skillBean);
    }

    /**
     * 获取 SkillBean 配置。
     *
     * @return SkillBean 实例
     */
    @Override
    public SkillBean getConfig() {
        return skillBean;
    }

    /**
     * 获取 Skill 类型。
     *
     * @return SkillType.CUSTOM
     */
    @Override
    public SkillType getSkillType() {
        return SkillType.CUSTOM;
    }
}
