/* Placeholder for the assistant configuration script (AIAssistantConfigComponent). The front end is built elsewhere; this file only lets the path resolve. */
