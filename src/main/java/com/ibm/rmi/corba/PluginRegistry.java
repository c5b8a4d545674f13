package com.ibm.rmi.corba;

public class PluginRegistry {
}
