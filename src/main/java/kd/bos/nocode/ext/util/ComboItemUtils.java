/*
 * Static helpers that map options to ValueMapItemVO value-caption pairs; null input gives a new
 * empty list.
 */
package kd.bos.nocode.ext.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.nocode.ext.constant.ValueMapItemVO;

/**
 * Turns the options of a combo field (design items or runtime value map items) into list options.
 */
public class ComboItemUtils {
    private ComboItemUtils() {
    }

    /** Options in their seq order. */
    public static List<ValueMapItemVO> buildComboItemsVOByComboItems(List<ComboItem> items) {
        List<ValueMapItemVO> list = new ArrayList<>();
        if (items != null) {
            // Sorts a stream and leaves the caller's list untouched; equal seq values keep their
            // input order, because sorting an ordered stream is stable.
            items.stream().sorted(Comparator.comparingInt(ComboItem::getSeq))
                    .forEach(i -> list.add(new ValueMapItemVO(i.getValue(), text(i.getCaption()))));
        }
        return list;
    }

    public static List<ValueMapItemVO> buildComboItemsVO(List<ValueMapItem> items) {
        List<ValueMapItemVO> list = new ArrayList<>();
        if (items != null) {
            // Runtime items keep the order they arrive in; nothing is sorted here.
            items.forEach(i -> list.add(new ValueMapItemVO(i.getValue(), text(i.getName()))));
        }
        return list;
    }

    /**
     * A null caption becomes a null label rather than an error.
     */
    private static String text(LocaleString s) {
        return s == null ? null : s.getLocaleValue();
    }
}
