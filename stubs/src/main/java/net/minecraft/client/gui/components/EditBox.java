// Stand-in for the game: a one-line text field with a cursor, a length limit, a hint and a change responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            onValueChange();
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        onValueChange();
    }

    /** Types text at the cursor, dropping control characters and whatever passes the length limit. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char character : text.toCharArray()) {
            if (isAllowed(character)) {
                allowed.append(character);
            }
        }
        // The game's box replaces any selected text with the typed text; this stub has no
        // selection, so text only goes in at the cursor.
        String insert = allowed.substring(0, Math.min(allowed.length(), maxLength - value.length()));
        if (insert.isEmpty()) {
            return;
        }
        value = value.substring(0, cursor) + insert + value.substring(cursor);
        cursor += insert.length();
        onValueChange();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        cursor = font.plainSubstrByWidth(value, (int) Math.floor(mouseX) - getX() - 4).length();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible || !isFocused()) {
            return false;
        }
        // The game also handles Shift selection, Ctrl word moves and Ctrl+A, C, V and X; this stub
        // does not, and returns false for those keys.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    onValueChange();
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    onValueChange();
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!active || !visible || !isFocused() || !isAllowed(codePoint)) {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    /**
     * The game scrolls the text to keep the cursor shown and draws the cursor and selection; this
     * stub shows the value's start and no cursor.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, font.plainSubstrByWidth(hint.getString(), width - 8), getX() + 4, textY, 0x707070, false);
        } else {
            graphics.drawString(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, textY, active ? 0xE0E0E0 : 0x707070, true);
        }
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private static boolean isAllowed(char character) {
        return character >= ' ' && character != 127 && character != '\u00a7';
    }
}
