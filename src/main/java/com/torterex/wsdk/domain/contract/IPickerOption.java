package com.torterex.wsdk.domain.contract;

/**
 * An option that a picker lists and matches by its value.
 */
public interface IPickerOption {
    int getValue();
}
