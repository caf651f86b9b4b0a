/* Placeholder for the assistant script of the subject page (AIAssistantComponent). The front end is built elsewhere; this file only lets the path resolve. */
