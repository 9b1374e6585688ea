// Appended to every page HybridWebView loads. It finds the native view holders (the elements with a
// data-msd-native-view-holder-name attribute) and reports their page positions and sizes, in CSS
// pixels, to the MSDHybridWebView bridge as JSON: {"<holder name>": {"x":..,"y":..,"width":..,"height":..}}.
// HybridWebView calls msdUpdateNativeViewHolders, msdSetNativeViewHolderHeight and
// msdSetNativeViewHolderWidth when the content or a native view changes size.

function msdNativeViewHolder(name) {
    var holders = document.querySelectorAll('[data-msd-native-view-holder-name]');
    for (var i = 0; i < holders.length; i++) {
        if (holders[i].getAttribute('data-msd-native-view-holder-name') === name) {
            return holders[i];
        }
    }
    return null;
}

function msdUpdateNativeViewHolders() {
    var holders = document.querySelectorAll('[data-msd-native-view-holder-name]');
    var positions = {};
    var scrollX = window.pageXOffset || document.documentElement.scrollLeft || 0;
    var scrollY = window.pageYOffset || document.documentElement.scrollTop || 0;
    for (var i = 0; i < holders.length; i++) {
        var rect = holders[i].getBoundingClientRect();
        positions[holders[i].getAttribute('data-msd-native-view-holder-name')] = {
            x: Math.round(rect.left + scrollX),
            y: Math.round(rect.top + scrollY),
            width: Math.round(rect.width),
            height: Math.round(rect.height)
        };
    }
    if (window.MSDHybridWebView) {
        window.MSDHybridWebView.updateNativeViews(JSON.stringify(positions));
    }
}

function msdSetNativeViewHolderHeight(name, height) {
    var holder = msdNativeViewHolder(name);
    if (holder) {
        holder.style.height = height;
        msdUpdateNativeViewHolders();
    }
}

function msdSetNativeViewHolderWidth(name, width) {
    var holder = msdNativeViewHolder(name);
    if (holder) {
        holder.style.width = width;
        msdUpdateNativeViewHolders();
    }
}

if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', msdUpdateNativeViewHolders);
} else {
    msdUpdateNativeViewHolders();
}
window.addEventListener('load', msdUpdateNativeViewHolders);
window.addEventListener('resize', msdUpdateNativeViewHolders);
