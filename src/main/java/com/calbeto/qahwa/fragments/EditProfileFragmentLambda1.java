package com.calbeto.qahwa.fragments;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

final class EditProfileFragmentLambda1 implements CalendarDatePickerDialogFragment.OnDateSetListener {

    private final EditProfileFragment mFragment;

    EditProfileFragmentLambda1(EditProfileFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        mFragment.onBirthDateSet(dialog, year, monthOfYear, dayOfMonth);
    }
}
