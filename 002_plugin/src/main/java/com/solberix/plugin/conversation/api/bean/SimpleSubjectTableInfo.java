package com.solberix.plugin.conversation.api.bean;

import lombok.Data;

@Data
public class SimpleSubjectTableInfo {
}
