/* Placeholder for the entry module of the Dora management page (manifest-dora-dev.json). The front end is built elsewhere; this file only lets the path resolve. */
