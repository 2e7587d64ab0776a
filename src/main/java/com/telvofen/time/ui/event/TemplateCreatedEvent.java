package com.telvofen.time.ui.event;

/**
 * Событие коотрое обозначает что шаблон для времямсейвера удачно был создан
 */
public class TemplateCreatedEvent {
}
