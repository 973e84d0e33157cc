package fr.belmerix.gind.marshaller;

import jakarta.xml.bind.annotation.XmlTransient;

// super class of every generated contract type
@XmlTransient
public abstract class AbstractJaxbObject {
}
