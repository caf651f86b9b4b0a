package com.solberix.plugin.dora.agent.core.tool;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The builder and the no-arg constructor both start every hint at false. The all-args constructor
 * takes whatever values it is given.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ToolAnnotations {
	/**
	 * 提示工具是否为只读（不修改环境）。
	 * <p>
	 * 默认值：{@code false}（工具可能执行修改环境的副作用）
	 */
	@Builder.Default
	private boolean readOnlyHint = false;

	/**
	 * 提示工具是否可能执行破坏性更新（否则是仅添加性更新）。
	 * <p>该属性才有意义当 {@code readOnlyHint == false} 时
	 * <p>
	 * 默认值：{@code false}
	 */
	@Builder.Default
	private boolean destructiveHint = false;

	/**
	 * 提示使用相同参数重复调用工具是否没有额外效果。
	 * <p>该属性才有意义当 {@code readOnlyHint == false} 时
	 * <p>
	 * 默认值：{@code false}
	 */
	@Builder.Default
	private boolean idempotentHint = false;

	/**
	 * 提示工具是否与“开放世界”交互。
	 * <p>如果一个工具涉及外部实体"open world"(开放世界)，在每次交互之间行为或可用的工具是不可预测的。
	 * e.g. 网页搜索(封闭)，调用 ai 搜索（开放）.例如一个工具，它检索论文并将结果传递给另一个工具进行进一步处理，那显然是封闭的
	 * <p>
	 * 默认值：{@code false}
	 */
	@Builder.Default
	private boolean openWorldHint = false;
}
