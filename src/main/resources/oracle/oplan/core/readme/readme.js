// Show/hide helpers of the readme. Button labels follow the span state.
var appendixDivID = null;
var appendixButtonID = null;

function setShown(id, buttonId, shown, what) {
    var div = document.getElementById(id);
    var button = document.getElementById(buttonId);
    if (div) {
        div.style.display = shown ? "block" : "none";
    }
    if (button) {
        button.value = (shown ? "Hide " : "Show ") + what;
    }
}

function isShown(id) {
    var div = document.getElementById(id);
    return div != null && div.style.display != "none";
}

function toggleDiv(id, buttonId) {
    setShown(id, buttonId, !isShown(id), "Steps");
}

function showDiv(id, buttonId) {
    setShown(id, buttonId, true, "Steps");
}

function toggleAppendixDiv(id, buttonId) {
    setShown(id, buttonId, !isShown(id), "Content");
}

// Called before the plan span exists: once the page is loaded, the plan is shown and the
// appendix (if any) is folded.
function callOnLoad(id, buttonId) {
    window.addEventListener("load", function () {
        showDiv(id, buttonId);
        if (appendixDivID != null) {
            setShown(appendixDivID, appendixButtonID, false, "Content");
        }
    });
}
