// The game's UI styles: style "paper" (set as default in Main), light paper panels with dark
// ink text.  Ids match by suffix, so "window" also styles "dialog.window", "help.window", etc.

def ink() { color(0.25, 0.15, 0.05, 1) }
def paper() { color(0.93, 0.88, 0.75, 0.95) }
def light() { color(0.98, 0.95, 0.85, 1) }
def overWorld() { color(1, 1, 1, 1) }

// Common bases
selector("label", "paper") {
    color = ink()
    insets = insets(2, 2, 2, 2)
}

selector("button", "paper") {
    color = ink()
    highlightColor = color(0.65, 0.2, 0, 1)
    background = quad(color(0.78, 0.68, 0.5, 1))
    insets = insets(2, 6, 2, 6)
}

selector("checkbox", "paper") {
    color = ink()
}

selector("textField", "paper") {
    color = ink()
    background = quad(color(1, 1, 0.96, 1))
    insets = insets(2, 3, 2, 3)
}

selector("selector.item", "paper") {
    color = ink()
    background = quad(color(1, 1, 0.96, 1))
}

selector("spinner.value", "paper") {
    color = ink()
    background = quad(color(1, 1, 0.96, 1))
}

selector("window", "paper") {
    background = quad(paper())
    insets = insets(5, 5, 5, 5)
}

selector("popup", "paper") {
    background = quad(paper())
    insets = insets(5, 5, 5, 5)
}

selector("optionPanel", "paper") {
    background = quad(paper())
    insets = insets(8, 8, 8, 8)
}

// Window titles ("window.title", "help.title")
selector("title", "paper") {
    color = light()
    background = quad(color(0.5, 0.35, 0.2, 1))
    fontSize = 20
    textHAlignment = HAlignment.Center
    insets = insets(2, 5, 2, 5)
}

selector("title.label", "paper") {
    color = ink()
    fontSize = 20
}

// Book pages and their markdown text
selector("book", "paper") {
    background = quad(paper())
    insets = insets(5, 5, 5, 5)
}

selector("h1.label", "paper") {
    fontSize = 26
}

selector("h2.label", "paper") {
    fontSize = 22
}

selector("h3.label", "paper") {
    fontSize = 19
}

selector("highlight.label", "paper") {
    color = color(0.55, 0.1, 0, 1)
}

selector("help.label", "paper") {
    maxWidth = 400
}

// Lists, sliders and tabs
selector("list.items", "paper") {
    background = quad(color(1, 1, 0.96, 0.8))
}

selector("slider.range", "paper") {
    background = quad(color(0.6, 0.5, 0.35, 0.6))
}

// Labels drawn over the world, which have no panel behind them
["object.name.label", "object.character.label", "object.player.label", "object.status.label",
 "object.debug.label", "focus.label", "action.label", "messages.label", "tracker.label",
 "map.marker.label"].each { id ->
    selector(id, "paper") {
        color = overWorld()
        shadowColor = color(0, 0, 0, 0.8)
        shadowOffset = vec3(1, -1, -0.1)
    }
}

selector("console.textField", "paper") {
    color = overWorld()
    background = quad(color(0, 0, 0, 0.6))
}
