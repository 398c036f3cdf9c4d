package com.lanvovel.stubs.aws;
public class AwsStandIn {}
