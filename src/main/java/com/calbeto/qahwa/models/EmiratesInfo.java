package com.calbeto.qahwa.models;

public class EmiratesInfo {
}
