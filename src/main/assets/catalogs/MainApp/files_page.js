// The files page: shows where an exported book file can be fetched.
function didExport(result) {
    controller.action("toast", { "message": "Exported to " + result.url });
}
